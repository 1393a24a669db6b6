/*
 * Builds write-off bill descriptors from a scheme object: one five-string array for each row of
 * its writeoffinfo collection, returned through a live collection.
 */
package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IWriteOff;

/**
 * 核销方案：核销信息分录中各单据的核销字段
 */
public class WriteOff implements IWriteOff {

    private final Collection<String[]> bills = new ArrayList<>();

    public static IWriteOff of(DynamicObject scheme) {
        WriteOff writeOff = new WriteOff();
        for (DynamicObject info : scheme.getDynamicObjectCollection("writeoffinfo")) {
            // The array order is fixed: bill, source bill, source bill entry, entry and value
            // field numbers. Readers of getBills index by position.
            writeOff.bills.add(new String[]{info.getString("writeoffbill.number"), info.getString("writeoffsourcebill.number"),
                    info.getString("writeoffsourcebillentry.number"), info.getString("writeoffentry.number"),
                    info.getString("writeoffvalue.number")});
        }
        return writeOff;
    }

    @Override
    public Collection<String[]> getBills() {
        return bills;
    }
}
