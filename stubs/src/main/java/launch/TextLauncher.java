package launch;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

/**
 * Stand-in for the mod loaders (Fabric, NeoForge), and the Mixin service: reads the chosen loader's
 * metadata, applies its mixin config in a transforming class loader, starts the client in it.
 */
public class TextLauncher extends MixinServiceAbstract implements IClassBytecodeProvider, IGlobalPropertyService {
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
    private static final String[] GAME = {"net.", "dev.", "link.", "com.codedisaster."};
    private static IMixinTransformer transformer;

    public static void main(String[] args) throws Exception {
        boolean neoforge = List.of(args).contains("neoforge");
        String metadata = new String(resource(neoforge ? "META-INF/neoforge.mods.toml" : "fabric.mod.json").readAllBytes())
                .replaceAll("\\s", "");
        // Only the first client entrypoint is taken, and only when it is written as a plain
        // string; Fabric Loader calls every listed client entrypoint.
        String entrypoint = neoforge ? modClass(find(metadata, "modId=\"(.+?)\"")) : find(metadata, "\"client\":\\[\"(.+?)\"");
        if (transformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            transformer = ((TextLauncher) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
        }
        // Only the first mixin config is added; Fabric Loader and NeoForge add every config that
        // the metadata lists.
        Mixins.addConfiguration(find(metadata, neoforge ? "config=\"(.+?)\"" : "\"mixins\":\\[\"(.+?)\""));
        new Loader().loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class)
                .invoke(null, (Object) Stream.concat(Stream.of(args), Stream.of("--entrypoint", entrypoint)).toArray(String[]::new));
    }

    private static InputStream resource(String name) {
        return TextLauncher.class.getClassLoader().getResourceAsStream(name);
    }

    private static String find(String text, String regex) {
        return text.replaceFirst(".*?" + regex + ".*", "$1");
    }

    /** Like FML, scans the classes beside neoforge.mods.toml for the one marked @Mod with that id. */
    private static String modClass(String modId) throws Exception {
        Path root = Path.of(TextLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                // The annotation's dist value is not checked here; FML constructs an @Mod class
                // only when its dist includes the running side.
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(annotation ->
                        annotation.desc.equals("Lnet/neoforged/fml/common/Mod;") && annotation.values.contains(modId))) {
                    return node.name.replace('/', '.');
                }
            }
        }
        throw new ClassNotFoundException("@Mod " + modId);
    }

    /** Defines the game's and mods' classes itself (child-first), run through Mixin. */
    static class Loader extends ClassLoader {
        Loader() { super(TextLauncher.class.getClassLoader()); }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (Stream.of(GAME).noneMatch(name::startsWith)) return super.loadClass(name, resolve);
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    record Key(String name) implements IPropertyKey {}

    public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(key); }
    public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) PROPERTIES.getOrDefault(key, defaultValue); }
    public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(PROPERTIES.get(key), defaultValue); }
    public String getName() { return "TextLauncher"; }
    public boolean isValid() { return true; }
    public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.DEFAULT; }
    public IClassProvider getClassProvider() { return null; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public Collection<String> getPlatformAgents() { return List.of(); }
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public InputStream getResourceAsStream(String name) { return resource(name); }
    public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true, 0); }
    public ClassNode getClassNode(String name, boolean transform) throws IOException { return getClassNode(name, transform, 0); }
    public ClassNode getClassNode(String name, boolean transform, int flags) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(resource(name.replace('.', '/') + ".class")).accept(node, flags);
        return node;
    }
}
