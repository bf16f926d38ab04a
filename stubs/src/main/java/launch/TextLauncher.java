package launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

/**
 * Stand-in for the mod loaders (Fabric's Knot, NeoForge's FML): reads the mod's metadata for the
 * chosen loader, applies its mixin config with the served Mixin through a class loader that
 * transforms the game's and the mods' classes, and starts net.minecraft.client.main.Main in it.
 */
public class TextLauncher extends MixinServiceAbstract implements IClassBytecodeProvider {
    private static final String[] GAME = {"net.minecraft.", "net.fabricmc.", "net.neoforged.", "dev.caltalor.",
            "link.e4steam.", "com.codedisaster."};
    private static IMixinTransformer transformer;

    public static void main(String[] args) throws Exception {
        String mixins;
        String entrypoint;
        if (List.of(args).contains("neoforge")) {
            String toml = new String(resource("META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
            mixins = find(toml, "config=\"(.+?)\"");
            entrypoint = modClass(find(toml, "modId=\"(.+?)\""));
        } else {
            JsonObject mod = new JsonParser().parse(new InputStreamReader(resource("fabric.mod.json"))).getAsJsonObject();
            mixins = mod.getAsJsonArray("mixins").get(0).getAsString();
            entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        }
        synchronized (TextLauncher.class) {
            if (transformer == null) {
                MixinBootstrap.init();
                MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
                transformer = ((TextLauncher) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
            }
            Mixins.addConfiguration(mixins);
        }
        new Loader().loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class)
                .invoke(null, (Object) Stream.concat(Stream.of(args), Stream.of("--entrypoint", entrypoint)).toArray(String[]::new));
    }

    private static InputStream resource(String name) {
        return TextLauncher.class.getClassLoader().getResourceAsStream(name);
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text.replace(" ", ""));
        matcher.find();
        return matcher.group(1);
    }

    /** Like FML, scans the classes beside neoforge.mods.toml for the one marked @Mod with that id. */
    private static String modClass(String modId) throws Exception {
        Path root = Path.of(TextLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(annotation ->
                        annotation.desc.equals("Lnet/neoforged/fml/common/Mod;") && annotation.values.contains(modId))) {
                    return node.name.replace('/', '.');
                }
            }
        }
        throw new ClassNotFoundException("@Mod " + modId);
    }

    /** Defines the game's and the mods' classes itself (child-first), after running them through Mixin. */
    static class Loader extends ClassLoader {
        Loader() {
            super(TextLauncher.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (Stream.of(GAME).noneMatch(name::startsWith)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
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
    }

    /** Global properties that Mixin keeps its state in. */
    public static class Props implements IGlobalPropertyService {
        record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> map = new HashMap<>();

        public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) { return (T) map.get(key); }
        public void setProperty(IPropertyKey key, Object value) { map.put(key, value); }
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) map.getOrDefault(key, defaultValue); }
        public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(map.get(key), defaultValue); }
    }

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
