/*
 * Builds, for tests, one generated subclass of a host per distinct combination of host, mixin list
 * and injected handler names, and caches it in APPLIED. define parses each mixin's class file and
 * copies its non-@Shadow fields and concrete methods into the new class. In the copied code, remap
 * points the mixin's own references at the new class and turns @Shadow field accesses into
 * invokedynamic sites whose bootstrap is shadow. Each mixin constructor's code after its super
 * call becomes an initializer, and each named @Inject handler gets an overriding method. Every
 * public or protected host constructor gets a public twin that calls it and then runs the
 * initializers in mixin order.
 */
package com.viaversion.viafabricplus.bedrock;

import static java.lang.constant.ConstantDescs.CD_String;
import static java.lang.constant.ConstantDescs.CD_boolean;
import static java.lang.constant.ConstantDescs.CD_void;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.ClassBuilder;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassModel;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Instruction;
import java.lang.classfile.MethodModel;
import java.lang.classfile.Opcode;
import java.lang.classfile.TypeKind;
import java.lang.classfile.instruction.FieldInstruction;
import java.lang.classfile.instruction.InvokeDynamicInstruction;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.classfile.instruction.LocalVariable;
import java.lang.classfile.instruction.LocalVariableType;
import java.lang.classfile.instruction.ReturnInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.DirectMethodHandleDesc;
import java.lang.constant.DynamicCallSiteDesc;
import java.lang.constant.MethodHandleDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessFlag;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Applies the project's mixins to a host class as the game's mixin loader would, for the tests: a subclass of the host
/// class, defined with the class-file API from the mixins' own class files, takes each mixin's interfaces, fields (with
/// their initial values) and methods, `this` being the new class; a `@Shadow` field reads and writes the host's field of
/// its name and a `@Shadow` method is the host's. Of the injections, the `@Inject` handlers at the head of a void
/// method that a test names are applied.
public final class MixinClasses {
    /**
     * Descriptor of the CallbackInfo that each injected override builds per call.
     */
    private static final ClassDesc CALLBACK = desc(CallbackInfo.class);
    /**
     * Bootstrap for the invokedynamic sites remap emits; the host class is its one static
     * argument.
     */
    private static final DirectMethodHandleDesc SHADOW = ConstantDescs.ofCallsiteBootstrap(desc(MixinClasses.class), "shadow",
            ConstantDescs.CD_CallSite, ConstantDescs.CD_Class);
    /**
     * Keyed by the list of host, mixins and injected names, so equal lists reuse one class. The
     * map's size also numbers the generated class names.
     */
    private static final Map<List<Object>, Class<?>> APPLIED = new HashMap<>();

    private MixinClasses() {
    }

    /// A new object of the host class with the mixins applied, made by the host's constructor that takes the arguments.
    public static <T> T create(final Class<T> host, final List<Class<?>> mixins, final List<String> injected, final Object... args) {
        // The first generated constructor that accepts the arguments wins. A mismatch in count or
        // type raises IllegalArgumentException and the next is tried. An exception thrown inside a
        // constructor arrives wrapped as a ReflectiveOperationException and becomes
        // IllegalStateException instead.
        for (final Constructor<?> constructor : applied(host, mixins, injected).getConstructors()) {
            try {
                return host.cast(constructor.newInstance(args));
            } catch (final IllegalArgumentException ignored) {
                // Another constructor takes these arguments
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No constructor of " + host.getName() + " takes " + Arrays.toString(args));
    }

    /// Puts in the holder's field of the host (final or not) a new object of the field's class with the mixins applied,
    /// in place of the host's own.
    public static void replace(final Object holder, final String name, final Class<?>... mixins) {
        final Field field = field(holder.getClass(), name);
        try {
            // With setAccessible done in field, set can also write a final instance field. No
            // arguments are passed, so the field's class needs a public or protected no-argument
            // constructor.
            field.set(holder, create(field.getType(), List.of(mixins), List.of()));
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /// Bootstrap of a `@Shadow` field's reads and writes: the host's field of the name.
    public static CallSite shadow(final MethodHandles.Lookup caller, final String name, final MethodType type, final Class<?> host)
            throws IllegalAccessException {
        final Field field = field(host, name);
        // A site returning void is a write and gets a setter; any other site is a read. asType
        // adapts the handle to the site's type, whose receiver is the applied class.
        final MethodHandle access = type.returnType() == void.class ? caller.unreflectSetter(field) : caller.unreflectGetter(field);
        return new ConstantCallSite(access.asType(type));
    }

    private static Field field(final Class<?> type, final String name) {
        // Searches from the given class up its superclasses, so the most derived declaration of
        // the name wins; interfaces are not searched.
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
            for (final Field field : owner.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }

    private static synchronized Class<?> applied(final Class<?> host, final List<Class<?>> mixins, final List<String> injected) {
        // Synchronized so that two threads cannot define the same combination twice, and so that
        // APPLIED is only touched under the lock.
        return APPLIED.computeIfAbsent(List.of(host, mixins, injected), key -> define(host, mixins, injected));
    }

    /// Defines the class in the first mixin's package, beside the mixins' private parts (their field enums).
    private static Class<?> define(final Class<?> host, final List<Class<?>> mixins, final List<String> injected) {
        // Example: the first class defined for a host Foo is AppliedFoo0, in the first mixin's
        // package, which the lookup at the end requires.
        final ClassDesc self = ClassDesc.of(mixins.getFirst().getPackageName(), "Applied" + host.getSimpleName() + APPLIED.size());
        final ClassDesc parent = desc(host);
        // The new class has no class file yet, so the last resolver supplies its superclass for
        // stack-map generation after the platform and host-loader resolvers fail.
        final ClassHierarchyResolver resolver = ClassHierarchyResolver.defaultResolver()
                .orElse(ClassHierarchyResolver.ofResourceParsing(host.getClassLoader()))
                .orElse(ClassHierarchyResolver.of(List.of(), Map.of(self, parent)));
        final byte[] bytes = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(resolver)).build(self, clazz -> {
            clazz.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_SUPER).withSuperclass(parent);
            final List<ClassDesc> interfaces = new ArrayList<>();
            final List<Consumer<CodeBuilder>> initializers = new ArrayList<>();
            for (final Class<?> mixin : mixins) {
                final ClassModel model = ClassFile.of().parse(bytes(mixin));
                // Shadow field names come from reflection. Those fields are not copied (the filter
                // below), and remap redirects their accesses to the host.
                final Set<String> shadows = Arrays.stream(mixin.getDeclaredFields())
                        .filter(field -> field.isAnnotationPresent(Shadow.class)).map(Field::getName).collect(Collectors.toSet());
                final CodeTransform remap = remap(desc(mixin), self, parent, shadows);
                // Interfaces gather across all mixins and are set once, after the loop.
                model.interfaces().forEach(type -> interfaces.add(type.asSymbol()));
                model.fields().stream().filter(field -> !shadows.contains(field.fieldName().stringValue()))
                        .forEach(field -> clazz.withField(field.fieldName(), field.fieldType(), field.flags().flagsMask()));
                for (final MethodModel method : model.methods()) {
                    final MethodTypeDesc type = (MethodTypeDesc) map(method.methodTypeSymbol(), desc(mixin), self);
                    if (method.methodName().equalsString("<init>")) {
                        // The mixin's own superclass marks where its super-constructor call ends.
                        // The rest is kept until the new class's constructors are built.
                        final List<CodeElement> initializer = initializer(method, model.superclass().orElseThrow().asSymbol());
                        initializers.add(code -> code.transforming(remap, builder -> initializer.forEach(builder::with)));
                    } else if (method.methodName().equalsString("<clinit>")) {
                        // A static initializer aborts the whole definition.
                        throw new UnsupportedOperationException("Static initializer of " + mixin.getName());
                    } else if (!method.flags().has(AccessFlag.ABSTRACT)) {
                        clazz.withMethod(method.methodName().stringValue(), type, method.flags().flagsMask(),
                                builder -> builder.transformCode(method.code().orElseThrow(), remap));
                    }
                }
                // A handler is also copied above as an ordinary method; inject only adds the
                // overriding method that calls it.
                for (final Method handler : mixin.getDeclaredMethods()) {
                    if (injected.contains(handler.getName())) {
                        inject(clazz, self, parent, handler);
                    }
                }
            }
            clazz.withInterfaceSymbols(interfaces);
            for (final Constructor<?> constructor : host.getDeclaredConstructors()) {
                // Private and package-private host constructors get no twin; every twin is public.
                if (Modifier.isPublic(constructor.getModifiers()) || Modifier.isProtected(constructor.getModifiers())) {
                    final MethodTypeDesc type = MethodTypeDesc.of(CD_void,
                            Arrays.stream(constructor.getParameterTypes()).map(MixinClasses::desc).toArray(ClassDesc[]::new));
                    clazz.withMethodBody("<init>", type, ClassFile.ACC_PUBLIC, code -> {
                        // Host construction finishes before any mixin initializer runs, so the
                        // host's constructor sees mixin fields still at their default values.
                        loadArguments(code.aload(0), type).invokespecial(parent, "<init>", type);
                        initializers.forEach(initializer -> initializer.accept(code));
                        code.return_();
                    });
                }
            }
        });
        try {
            // The class is defined in the first mixin's package and loader, where it can reach
            // that package's package-private members.
            return MethodHandles.privateLookupIn(mixins.getFirst(), MethodHandles.lookup()).defineClass(bytes);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /// A mixin constructor's field initializers: what it does after the super constructor.
    private static List<CodeElement> initializer(final MethodModel constructor, final ClassDesc parent) {
        final List<CodeElement> elements = new ArrayList<>();
        boolean initialized = false;
        // Example: for a body of super() followed by this.x = 5, only aload_0, iconst_5 and
        // putfield are kept. Labels, line numbers and other pseudo-elements are left out.
        for (final CodeElement element : constructor.code().orElseThrow()) {
            // Collection stops at the first return instruction.
            if (element instanceof ReturnInstruction) {
                break;
            } else if (initialized && element instanceof Instruction) {
                elements.add(element);
            } else if (element instanceof final InvokeInstruction invoke && invoke.opcode() == Opcode.INVOKESPECIAL
                    && invoke.name().equalsString("<init>") && invoke.owner().asSymbol().equals(parent)) {
                initialized = true;
            }
        }
        return elements;
    }

    /// Overrides the host method the `@Inject` at its head names: the handler runs first, and unless it cancels, the host's.
    private static void inject(final ClassBuilder clazz, final ClassDesc self, final ClassDesc parent, final Method handler) {
        final Inject inject = handler.getAnnotation(Inject.class);
        final Class<?>[] parameters = handler.getParameterTypes();
        // Only the first @At and the first target are read. The last parameter must be exactly
        // CallbackInfo, so a subclass of it is refused.
        if (!inject.at()[0].value().equals("HEAD") || parameters[parameters.length - 1] != CallbackInfo.class) {
            throw new UnsupportedOperationException("Only void @Inject handlers at HEAD: " + handler.getName());
        }
        // The target name is the text before "(", so "tick()V" becomes "tick". The overridden
        // signature is the handler's parameters without the callback, returning void.
        final String target = inject.method()[0].split("\\(")[0];
        final MethodTypeDesc type = MethodTypeDesc.of(CD_void,
                Arrays.stream(parameters, 0, parameters.length - 1).map(MixinClasses::desc).toArray(ClassDesc[]::new));
        clazz.withMethodBody(target, type, ClassFile.ACC_PUBLIC, code -> {
            final int info = code.allocateLocal(TypeKind.REFERENCE);
            // Calls the CallbackInfo(String, boolean) constructor with the target name and the
            // cancellable flag.
            code.new_(CALLBACK).dup().ldc(target).loadConstant(inject.cancellable() ? 1 : 0)
                    .invokespecial(CALLBACK, "<init>", MethodTypeDesc.of(CD_void, CD_String, CD_boolean)).astore(info);
            // The handler gets the same arguments plus the callback, invoked on this class with
            // invokespecial.
            loadArguments(code.aload(0), type).aload(info)
                    .invokespecial(self, handler.getName(), type.insertParameterTypes(type.parameterCount(), CALLBACK));
            // A cancelled callback returns before the host method runs.
            code.aload(info).invokevirtual(CALLBACK, "isCancelled", MethodTypeDesc.of(CD_boolean)).ifThen(CodeBuilder::return_);
            // Otherwise calls the host's method with invokespecial on the parent, as a super call
            // would.
            loadArguments(code.aload(0), type).invokespecial(parent, target, type).return_();
        });
    }

    /// Rewrites a mixin's code for the applied class: its own members are the class's, its `@Shadow` fields the host's.
    private static CodeTransform remap(final ClassDesc mixin, final ClassDesc self, final ClassDesc host, final Set<String> shadows) {
        return (code, element) -> {
            switch (element) {
                // Example: a getfield on shadow int count becomes indy "count" of type
                // (AppliedX)int; a putfield becomes (AppliedX, int)void; a getstatic becomes
                // ()int.
                case final FieldInstruction field when field.owner().asSymbol().equals(mixin) -> {
                    if (shadows.contains(field.name().stringValue())) {
                        final boolean instance = field.opcode() == Opcode.GETFIELD || field.opcode() == Opcode.PUTFIELD;
                        final boolean write = field.opcode() == Opcode.PUTFIELD || field.opcode() == Opcode.PUTSTATIC;
                        final List<ClassDesc> parameters = new ArrayList<>(instance ? List.of(self) : List.of());
                        if (write) {
                            parameters.add(field.typeSymbol());
                        }
                        code.invokedynamic(DynamicCallSiteDesc.of(SHADOW, field.name().stringValue(),
                                MethodTypeDesc.of(write ? CD_void : field.typeSymbol(), parameters), host));
                    } else {
                        // Other fields owned by the mixin go to the copied field on the new class,
                        // with the same opcode.
                        code.fieldAccess(field.opcode(), self, field.name().stringValue(), field.typeSymbol());
                    }
                }
                // Calls on the mixin are retargeted to the new class, with any mixin type in the
                // descriptor replaced as well.
                case final InvokeInstruction invoke when invoke.owner().asSymbol().equals(mixin) -> code.invoke(invoke.opcode(), self,
                        invoke.name().stringValue(), (MethodTypeDesc) map(invoke.typeSymbol(), mixin, self), invoke.isInterface());
                // Every invokedynamic is rebuilt so that lambdas whose implementation handle
                // points at a mixin method point at the new class instead.
                case final InvokeDynamicInstruction dynamic -> code.invokedynamic(DynamicCallSiteDesc.of(dynamic.bootstrapMethod(),
                        dynamic.name().stringValue(), (MethodTypeDesc) map(dynamic.typeSymbol(), mixin, self),
                        dynamic.bootstrapArgs().stream().map(argument -> map(argument, mixin, self)).toArray(ConstantDesc[]::new)));
                case LocalVariable _, LocalVariableType _ -> {
                    // Debug names of the mixin's locals, `this` typed as the mixin
                }
                // Everything else passes through unchanged.
                default -> code.with(element);
            }
        };
    }

    private static ConstantDesc map(final ConstantDesc constant, final ClassDesc mixin, final ClassDesc self) {
        return switch (constant) {
            // Only the exact mixin type is replaced; any other class descriptor is kept.
            case final ClassDesc type -> type.equals(mixin) ? self : type;
            case final MethodTypeDesc type -> MethodTypeDesc.of((ClassDesc) map(type.returnType(), mixin, self),
                    type.parameterList().stream().map(parameter -> (ClassDesc) map(parameter, mixin, self)).toArray(ClassDesc[]::new));
            // Only handles owned by the mixin are rebuilt on the new class; other handles are
            // returned as they are.
            case final DirectMethodHandleDesc handle when handle.owner().equals(mixin) -> MethodHandleDesc.ofMethod(handle.kind(), self,
                    handle.methodName(), (MethodTypeDesc) map(MethodTypeDesc.ofDescriptor(handle.lookupDescriptor()), mixin, self));
            default -> constant;
        };
    }

    private static CodeBuilder loadArguments(final CodeBuilder code, final MethodTypeDesc type) {
        for (int i = 0; i < type.parameterCount(); i++) {
            // parameterSlot counts long and double as two slots, so later arguments load from the
            // right local.
            code.loadLocal(TypeKind.from(type.parameterType(i)), code.parameterSlot(i));
        }
        return code;
    }

    private static ClassDesc desc(final Class<?> type) {
        return type.describeConstable().orElseThrow();
    }

    private static byte[] bytes(final Class<?> type) {
        // The resource is looked up by simple name, relative to the class's own package.
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
