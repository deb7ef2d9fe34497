/*
 * Stores and reads a single byte array as record 1 of a named MIDP record store. Each call opens
 * the store and closes it again before returning, so no store stays open between calls. Failures
 * come back as false or null rather than as exceptions.
 */
package com.garsazo.io;

import javax.microedition.rms.RecordStore;

public class RMSControl {

    private String rmsName = null;
    private RecordStore recordStore;

    public RMSControl(String rmsName) {
        this.rmsName = rmsName;
    }

    public boolean saveData(byte[] data) {
        if (data == null) {
            return false;
        }

        try {
            recordStore = RecordStore.openRecordStore(rmsName, true);

            // An empty store gets the data through addRecord, whose returned ID is 1 for the first
            // record of a store; any other ID counts as failure.
            if (recordStore.getNumRecords() < 1) {
                if (recordStore.addRecord(data, 0, data.length) != 1) {
                    return false;
                }
            } else {
                // Overwrites the first record
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
            return false;
        }
    }

    public byte[] loadData() {
        byte[] data = null;

        try {
            // Opened without create, so a missing store or a missing record 1 throws and the
            // method returns null.
            recordStore = RecordStore.openRecordStore(rmsName, false);

            data = recordStore.getRecord(1);

            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
        }

        return data;
    }
}
