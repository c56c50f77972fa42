/*
 * Keeps the vibration and audio options as one record, with id 1, in the SETTINGS record store,
 * and checks whether a named store holds a saved game. The fields go in this order: vibration,
 * music on, music volume, sounds on, sounds volume. Any failure is only traced.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings kept in a record store, and whether a game was saved.
 */
class State
{
    static final String SETTINGS_STORE = "SETTINGS";

    /** The defaults, then what saveSettings stored earlier. */
    static void defaultSettings()
    {
        // the sound defaults are Sounds' own
        WholeGame.vibraOn = true;

        try
        {
            // With false the store isn't created, so on a first run this throws and the defaults
            // set above stay.
            RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, false);
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            // The read order must match the write order in saveSettings. If reading fails partway,
            // the fields already read keep their new values.
            WholeGame.vibraOn = data.readBoolean();
            WholeGame.sounds.musicOn = data.readBoolean();
            WholeGame.sounds.musicVol = data.readInt();
            WholeGame.sounds.soundsOn = data.readBoolean();
            WholeGame.sounds.soundsVol = data.readInt();
        }
        catch (Exception ex)
        {
            Debug.trace("State.defaultSettings: " + ex);
        }
    }

    static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(array);
            data.writeBoolean(WholeGame.vibraOn);
            data.writeBoolean(WholeGame.sounds.musicOn);
            data.writeInt(WholeGame.sounds.musicVol);
            data.writeBoolean(WholeGame.sounds.soundsOn);
            data.writeInt(WholeGame.sounds.soundsVol);
            byte[] bytes = array.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
            // The first save creates the record, which gets id 1. Later saves overwrite that same
            // record.
            if (rs.getNumRecords() == 0)
                rs.addRecord(bytes, 0, bytes.length);
            else
                rs.setRecord(1, bytes, 0, bytes.length);
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            Debug.trace("State.saveSettings: " + ex);
        }
    }

    /** Whether the record store of that name holds a saved game. */
    static boolean canLoadGame(String name)
    {
        try
        {
            // A missing store throws here, and the catch then reports no saved game.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            boolean bSaved = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return bSaved;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
