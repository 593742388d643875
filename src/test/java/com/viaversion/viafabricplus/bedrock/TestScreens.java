package com.viaversion.viafabricplus.bedrock;

import static org.junit.jupiter.api.Assertions.fail;

import com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration.MixinSettingsScreen;
import com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration.MixinVFPScreen;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPList;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.impl.SettingsScreen;
import com.viaversion.viafabricplus.screen.impl.ViaFabricPlusScreen;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Label;
import java.lang.classfile.MethodModel;
import java.lang.classfile.TypeKind;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.web.LocalWebServices;

/// What a user does on a screen in the stand-in host: read the rows, click rows and buttons, wait for answers.
public final class TestScreens {

    private TestScreens() {
    }

    /// Signs a stand-in account in (null signs out) and forgets any party state of the one before.
    public static BedrockAuthManager signIn(final String name) {
        // A null name signs out by setting a null account.
        final BedrockAuthManager account = name == null ? null : new BedrockAuthManager(name);
        ViaFabricPlusBedrock.impl().account().set(account);
        return account;
    }

    /// Ticks the client until the condition holds, at most the given time.
    /// Ends a test that used the web services: leaves the server and the screen, clears the toasts, signs out and
    /// forgets the web stand-in's answers and requests.
    public static void leave(final Minecraft client, final LocalWebServices web) {
        client.disconnect();
        client.gui.setScreen(null);
        client.getToastManager().clear();
        signIn(null);
        client.tick();
        web.reset();
    }

    /**
     * The condition is checked before every tick, so a condition that already holds costs no tick.
     * The deadline is in nanoseconds: 2000 ms becomes 2_000_000_000 ns. fail throws, which ends
     * the loop.
     */
    public static void tickUntil(final Minecraft client, final long millis, final String what, final BooleanSupplier condition) {
        final long deadline = System.nanoTime() + millis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("Timed out waiting for " + what);
            }
            client.tick();
            try {
                // A short pause between ticks lets loader threads hand work to the client thread.
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static VFPList list(final Screen screen) {
        // Throws NoSuchElementException when the screen has no VFPList.
        return screen.children().stream().filter(VFPList.class::isInstance).map(VFPList.class::cast).findFirst().orElseThrow();
    }

    /// What each row of the screen's list tells (its narration).
    public static List<String> rows(final Screen screen) {
        return list(screen).children().stream().map(entry -> entry.getNarration().getString()).toList();
    }

    /// Clicks the first row whose narration contains the text, and ticks once.
    public static void clickRow(final Screen screen, final String text) {
        final VFPList list = list(screen);
        final List<VFPListEntry> entries = list.children();
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).getNarration().getString().contains(text)) {
                // Clicks 2 px inside the row's top-left corner, so the click lands within the row
                // and not on its border.
                click(screen, list.getRowLeft() + 2, list.getRowTop(index) + 2);
                Minecraft.getInstance().tick();
                return;
            }
        }
        // The message lists every row's narration to show what was there instead.
        fail("No row " + text + " in " + rows(screen));
    }

    public static Button button(final Screen screen, final String label) {
        // Only visible buttons with an exact label match count; reduce keeps the last match among
        // the children.
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.visible && button.getMessage().getString().equals(label)).reduce((first, last) -> last)
                .orElseThrow(() -> new AssertionError("No button " + label));
    }

    /// Clicks the button with the label (the topmost one) and ticks once.
    public static void clickButton(final Screen screen, final String label) {
        final AbstractWidget button = button(screen, label);
        // 1 px inside the button's corner so the click falls within its bounds.
        click(screen, button.getX() + 1, button.getY() + 1);
        Minecraft.getInstance().tick();
    }

    public static boolean click(final Screen screen, final double x, final double y) {
        return screen.mouseClicked(new MouseButtonEvent(x, y, 1), false);
    }

    public static boolean key(final Screen screen, final int key) {
        return screen.keyPressed(new KeyEvent(key));
    }

    public static List<String> toasts(final Minecraft client) {
        // Every toast is cast to SystemToast; a toast of any other kind throws ClassCastException.
        return client.getToastManager().toasts().stream().map(toast -> ((SystemToast) toast).message().getString()).toList();
    }

    /// The ViaFabricPlus main screen as MixinVFPScreen makes it, the handler running with `this` being the screen.
    public static VFPScreen mainScreenWithMixin() {
        return MixinClasses.create(ViaFabricPlusScreen.class, List.of(MixinVFPScreen.class), List.of());
    }

    /// The ViaFabricPlus settings screen as MixinSettingsScreen makes it: the mixin's handler merged into SettingsScreen
    /// and called at the head of entry, which returns the handler's row when it sets one.
    public static Screen settingsScreenWithMixin() {
        // Both class files are read from the classpath next to their classes; nothing is loaded
        // from the mixin but its handler's bytes.
        try (InputStream screenInput = SettingsScreen.class.getResourceAsStream("SettingsScreen.class");
             InputStream mixinInput = MixinSettingsScreen.class.getResourceAsStream("MixinSettingsScreen.class")) {
            final ClassFile files = ClassFile.of();
            final ClassDesc screen = ClassDesc.of(SettingsScreen.class.getName());
            final ClassDesc callback = ClassDesc.of(CallbackInfoReturnable.class.getName());
            // Only the first method named bedrockActionEntry is copied; a missing one throws
            // NoSuchElementException.
            final MethodModel handler = files.parse(mixinInput.readAllBytes()).methods().stream()
                    .filter(method -> method.methodName().equalsString("bedrockActionEntry")).findFirst().orElseThrow();
            // The handler is appended to SettingsScreen, and every method named entry gets the
            // prologue below ahead of its own code.
            final byte[] applied = files.transformClass(files.parse(screenInput.readAllBytes()), ClassTransform.endHandler(builder -> builder.with(handler))
                    .andThen(ClassTransform.transformingMethodBodies(method -> method.methodName().equalsString("entry"), new CodeTransform() {
                        @Override
                        public void atStart(final CodeBuilder code) {
                            // A fresh local slot, so the method's own locals are left untouched.
                            final int cir = code.allocateLocal(TypeKind.REFERENCE);
                            final Label original = code.newLabel();
                            // Builds a cancellable callback (the true argument), passes this and
                            // the callback to the handler with invokestatic, so the handler must
                            // be static and take the screen and the callback in that order. If
                            // cancelled, the callback's return value, cast to VFPListEntry, is
                            // returned at once; otherwise control falls through to the original
                            // body.
                            code.new_(callback).dup().ldc("entry").iconst_1()
                                    .invokespecial(callback, "<init>", MethodTypeDesc.ofDescriptor("(Ljava/lang/String;Z)V")).astore(cir)
                                    .aload(0).aload(cir).invokestatic(screen, handler.methodName().stringValue(), handler.methodTypeSymbol())
                                    .aload(cir).invokevirtual(callback, "isCancelled", MethodTypeDesc.of(ConstantDescs.CD_boolean)).ifeq(original)
                                    .aload(cir).invokevirtual(callback, "getReturnValue", MethodTypeDesc.of(ConstantDescs.CD_Object))
                                    .checkcast(ClassDesc.of(VFPListEntry.class.getName())).areturn().labelBinding(original);
                        }

                        @Override
                        public void accept(final CodeBuilder code, final CodeElement element) {
                            // Every original instruction is kept as it was.
                            code.with(element);
                        }
                    })));
            final Class<?> type = new ClassLoader(SettingsScreen.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                    // The screen's own row classes come along, so that they stay in its package and nest
                    if (name.startsWith(SettingsScreen.class.getName() + "$")) {
                        // Checking findLoadedClass under the class-loading lock avoids a second
                        // defineClass for the same name, which would throw LinkageError.
                        synchronized (getClassLoadingLock(name)) {
                            final Class<?> loaded = findLoadedClass(name);
                            if (loaded != null) {
                                return loaded;
                            }
                            // The resource is resolved relative to SettingsScreen's package by
                            // simple name, e.g. "SettingsScreen$Entry.class".
                            try (InputStream input = SettingsScreen.class.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".class")) {
                                final byte[] bytes = input.readAllBytes();
                                return defineClass(name, bytes, 0, bytes.length);
                            } catch (final IOException e) {
                                throw new ClassNotFoundException(name, e);
                            }
                        }
                    }
                    // Child-first only for SettingsScreen; every other class goes to the parent,
                    // so Screen and the mixin types are shared with the test.
                    return name.equals(SettingsScreen.class.getName()) ? define() : super.loadClass(name, resolve);
                }

                // Synchronized and checked for the same reason as the nested classes: the
                // transformed bytes may be defined only once.
                private synchronized Class<?> define() {
                    final Class<?> loaded = findLoadedClass(SettingsScreen.class.getName());
                    return loaded != null ? loaded : defineClass(SettingsScreen.class.getName(), applied, 0, applied.length);
                }
            }.loadClass(SettingsScreen.class.getName());
            // The class comes from the new loader, so instanceof SettingsScreen is false for it;
            // only types from the parent, such as Screen, can be cast to.
            return (Screen) type.getDeclaredConstructor().newInstance();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /// Runs the mixin's handler on the screen with the footer buttons, then lays out what it returns, as addFooter
    /// goes on with the modified argument.
    public static Button[] addFooterThroughMixin(final VFPScreen screen, final Button... buttons) {
        try {
            // Looked up on the runtime class, since the handler is declared there and not on
            // VFPScreen.
            final Method handler = screen.getClass().getDeclaredMethod("addBedrockWorldButtons", Button[].class);
            handler.setAccessible(true);
            // The cast to Object makes invoke pass the array as the single argument instead of
            // spreading its buttons as separate arguments.
            final Button[] extended = (Button[]) handler.invoke(screen, (Object) buttons);
            final Method footer = VFPScreen.class.getDeclaredMethod("addFooter", Button[].class);
            footer.setAccessible(true);
            // addFooter receives the handler's result, not the buttons passed in.
            footer.invoke(screen, (Object) extended);
            return extended;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /// Deletes the characters the appearance store saved (under the game directory, the working directory in the host).
    public static void forgetCharacters(final Minecraft client) throws IOException {
        final Path store = client.gameDirectory.toPath().resolve("viafabricplus-bedrock");
        if (Files.exists(store)) {
            try (Stream<Path> files = Files.walk(store)) {
                // Reverse order deletes children before their directory, since a directory must be
                // empty to be deleted: "store/a/b" comes before "store/a".
                for (final Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }
}
