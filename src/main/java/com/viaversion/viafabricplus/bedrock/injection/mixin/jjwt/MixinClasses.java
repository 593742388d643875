/*
 * Overwrites jjwt's Classes.forName so every lookup it makes goes straight to Class.forName,
 * letting a missing class surface as ClassNotFoundException; the result is cast unchecked to
 * Class<T>.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.jjwt;

import io.jsonwebtoken.lang.Classes;
import io.jsonwebtoken.lang.UnknownClassException;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = Classes.class, remap = false)
public abstract class MixinClasses {

    @Overwrite
    public static <T> Class<T> forName(String fqcn) throws UnknownClassException, ClassNotFoundException {
        return (Class<T>) Class.forName(fqcn);
    }

}
