/*
 * Holds an etype number and a salt string as an immutable pair, set once by the constructor and
 * only read back through the getters.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class EtypeInfo2Entry {
    private final int etype;
    private final String salt;

    public EtypeInfo2Entry(int etype, String salt) {
        // Neither value is checked here, so a null salt is kept as given.
        this.etype = etype;
        this.salt = salt;
    }

    public int getEtype() {
        return etype;
    }

    public String getSalt() {
        return salt;
    }
}
