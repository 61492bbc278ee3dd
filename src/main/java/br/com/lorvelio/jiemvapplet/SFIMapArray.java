/*
 * Serializable holder of a fixed-length Object array that callers fill slot by slot.
 */
package br.com.lorvelio.jiemvapplet;

import java.io.Serializable;

public class SFIMapArray implements Serializable {

    Object[] sfiEntries;

    public SFIMapArray(int records) {
        sfiEntries = new Object[records];
    }

    public Object[] getSFIArray() {
        return  sfiEntries;
    }

}
