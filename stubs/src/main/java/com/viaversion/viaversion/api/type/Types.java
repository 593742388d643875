/*
 * Stand-in for ViaVersion's Types (small working replacement, see README): the shared codecs of single values.
 */
package com.viaversion.viaversion.api.type;

import com.viaversion.viaversion.api.type.types.BooleanType;
import com.viaversion.viaversion.api.type.types.VarIntType;

public final class Types {
    public static final VarIntType VAR_INT = new VarIntType();
    public static final BooleanType BOOLEAN = new BooleanType();

    private Types() {
    }
}
