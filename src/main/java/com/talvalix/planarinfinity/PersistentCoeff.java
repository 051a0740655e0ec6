/*
 * Keeps Coeff settings as a JSON stash string in the host database, and registers itself as the
 * shared settings when constructed. Loading and saving both first make sure a "settings" device
 * record with id 1 exists when no stash is found; loading then parses the stash and saving writes
 * it back.
 */
package com.talvalix.planarinfinity;

final class PersistentCoeff extends Coeff {

    PersistentCoeff() {
        settings = this;
    }

    void loadSettings() {
        String string = DataAccessObject.hostDatabase.getSettingsStash();
        if (string == null) {
            inaugurateSettingsDevice();
            string = DataAccessObject.hostDatabase.getSettingsStash();
        }
        // When seeding is disabled, no device record is inserted and the stash string is not
        // parsed.
        if (seedSettingsDeviceRecord) settingsStash = Engineering.createJSONObject(string);
    }

    @Override
    void saveStash() {
        if (DataAccessObject.hostDatabase != null) {
            if (DataAccessObject.hostDatabase.getSettingsStash() == null) inaugurateSettingsDevice();
            if (DataAccessObject.hostDatabase != null) {
                DataAccessObject.hostDatabase.putSettingsStash(settingsStash.toString());
            }
        }
    }

    void inaugurateSettingsDevice() {
        // Seeding inserts a profileograph device with a fixed id of 1 and an empty bluetooth
        // address. The stash appears to live on this record, since loading re-reads the stash
        // right after inserting it.
        if (seedSettingsDeviceRecord) {
            Device device = new Device(Device.HardwareType.PROFILEOGRAPH);
            device.name = "settings";
            device.bluetoothAddress = "";  // TODO unique constraint test
            device.id = 1L;
            DataAccessObject.hostDatabase.insertDevice(device);
        }
    }

    static boolean seedSettingsDeviceRecord = true;
}
