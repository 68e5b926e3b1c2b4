/*
 * Stand-in of the valvadex agent (the host, not available here): its weaving. Started as
 * -javaagent:<this jar>=<plug-in jar or folder>, it merges each @Weaving class of the plug-in into
 * the framework class of the same name when that class loads:
 * 1. a non-abstract weave method that the target declares too replaces it, the original staying
 *    under a private name; each OriginMethod.call*() in it calls that original with this and the
 *    current values of the parameters (boxed result, null for void);
 * 2. abstract weave methods only declare; the weave's superclass, interfaces and modifiers are ignored;
 * 3. other weave methods are added, lambda bodies renamed so as not to clash with the target's;
 * 4. weave fields that the target lacks are added;
 * 5. the weave's static initializer runs at the start of the target's;
 * 6. a weave constructor's body, after its super call, runs at the end of each target constructor
 *    that calls super;
 * 7. nested classes of a weave are renamed and, with the plug-in's other classes, put on the
 *    application class path (a jar made at start); weave classes themselves are not.
 */
package valvadex.agent.weave;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WeaveAgent implements ClassFileTransformer, Opcodes {
	static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	static final String[] BOXES = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
			"java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

	/** The weave classes, renamed nested references included, by the name of their target. */
	private final Map<String, byte[]> weaves = new HashMap<String, byte[]>();

	public static void premain(String pluginPath, Instrumentation inst) throws IOException {
		if (pluginPath == null) {
			System.err.println("[valvadex] usage: -javaagent:<agent jar>=<plug-in jar or folder>");
			return;
		}
		Map<String, byte[]> classes = readClasses(new File(pluginPath));
		Map<String, String> renames = new HashMap<String, String>();
		WeaveAgent agent = new WeaveAgent();
		for (Map.Entry<String, byte[]> e : classes.entrySet()) {
			if (isWeaving(read(e.getValue(), ClassReader.SKIP_CODE))) {
				agent.weaves.put(e.getKey(), null);
			}
		}
		for (String name : classes.keySet()) {
			for (String weave : agent.weaves.keySet()) {
				if (name.startsWith(weave + "$")) {
					renames.put(name, weave + "$w$" + name.substring(weave.length() + 1));
				}
			}
		}
		Remapper remapper = new Remapper() {
			public String map(String internalName) {
				String to = renames.get(internalName);
				return to == null ? internalName : to;
			}

			public String mapMethodName(String owner, String name, String descriptor) {
				boolean lambda = agent.weaves.containsKey(owner) && name.startsWith("lambda$");
				return lambda ? "lambda$w" + name.substring(6) : name;
			}
		};
		File jar = File.createTempFile("valvadex-plugin", ".jar");
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Map.Entry<String, byte[]> e : classes.entrySet()) {
				ClassNode node = new ClassNode();
				new ClassReader(e.getValue()).accept(new ClassRemapper(node, remapper), 0);
				if (renames.containsKey(e.getKey())) {
					node.innerClasses.clear();
					node.outerClass = null;
					node.outerMethod = null;
					node.outerMethodDesc = null;
				}
				byte[] bytes = write(node, 0);
				if (agent.weaves.containsKey(e.getKey())) {
					agent.weaves.put(e.getKey(), bytes);
				} else {
					out.putNextEntry(new JarEntry(node.name + ".class"));
					out.write(bytes);
				}
			}
		}
		inst.appendToSystemClassLoaderSearch(new JarFile(jar));
		inst.addTransformer(agent);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		byte[] weave = weaves.get(className);
		if (weave == null || redefined != null) {
			return null;
		}
		try {
			byte[] woven = merge(read(bytes, ClassReader.EXPAND_FRAMES), read(weave, ClassReader.EXPAND_FRAMES));
			System.err.println("[valvadex] woven " + className.replace('/', '.'));
			return woven;
		} catch (Throwable t) {
			System.err.println("[valvadex] weaving " + className + " failed: " + t);
			t.printStackTrace();
			return null;
		}
	}

	static byte[] merge(ClassNode target, ClassNode weave) {
		for (FieldNode f : weave.fields) {
			if (!target.fields.stream().anyMatch(t -> t.name.equals(f.name))) {
				target.fields.add(f);
			}
		}
		for (MethodNode m : weave.methods) {
			if ((m.access & ACC_ABSTRACT) != 0) {
				continue;
			}
			if (m.name.equals("<clinit>")) {
				m.name = "w$clinit";
				m.access = ACC_PRIVATE | ACC_STATIC;
				MethodNode clinit = find(target, "<clinit>", "()V");
				if (clinit == null) {
					clinit = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
					clinit.instructions.add(new InsnNode(RETURN));
					target.methods.add(clinit);
				}
				clinit.instructions.insert(new MethodInsnNode(INVOKESTATIC, target.name, m.name, "()V", false));
			} else if (m.name.equals("<init>")) {
				if (!m.desc.equals("()V") || !toInitBody(m, weave.superName)) {
					continue;
				}
				for (MethodNode ctor : target.methods) {
					if (ctor.name.equals("<init>") && callsSuper(ctor, target)) {
						for (AbstractInsnNode in : ctor.instructions.toArray()) {
							if (in.getOpcode() == RETURN) {
								ctor.instructions.insertBefore(in, new VarInsnNode(ALOAD, 0));
								ctor.instructions.insertBefore(in,
										new MethodInsnNode(INVOKESPECIAL, target.name, m.name, "()V", false));
							}
						}
					}
				}
			} else {
				MethodNode origin = find(target, m.name, m.desc);
				if (origin != null) {
					origin.name = "w$origin$" + m.name;
					origin.access = (origin.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
					callOrigin(m, target.name, origin);
				}
			}
			target.methods.add(m);
		}
		target.version = Math.max(target.version & 0xFFFF, weave.version & 0xFFFF);
		return write(target, ClassWriter.COMPUTE_MAXS);
	}

	/** Makes the constructor m the method w$init of what follows its super call; false if that is empty. */
	static boolean toInitBody(MethodNode m, String superName) {
		AbstractInsnNode in = m.instructions.getFirst();
		while (!(in instanceof MethodInsnNode && ((MethodInsnNode) in).name.equals("<init>")
				&& ((MethodInsnNode) in).owner.equals(superName))) {
			in = in.getNext();
		}
		boolean empty = true;
		for (AbstractInsnNode next = in.getNext(); next != null; next = next.getNext()) {
			empty &= next.getOpcode() < 0 || next.getOpcode() == RETURN;
		}
		while (in.getPrevious() != null) {
			m.instructions.remove(in.getPrevious());
		}
		m.instructions.remove(in);
		m.name = "w$init";
		m.access = ACC_PRIVATE;
		m.localVariables = null;
		return !empty;
	}

	static boolean callsSuper(MethodNode ctor, ClassNode target) {
		boolean callsSuper = false;
		for (AbstractInsnNode in : ctor.instructions) {
			if (in.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) in).name.equals("<init>")) {
				String owner = ((MethodInsnNode) in).owner;
				if (owner.equals(target.name)) {
					return false;
				}
				callsSuper |= owner.equals(target.superName);
			}
		}
		return callsSuper;
	}

	/** Replaces each OriginMethod call in m with a call of origin. */
	static void callOrigin(MethodNode m, String owner, MethodNode origin) {
		boolean isStatic = (m.access & ACC_STATIC) != 0;
		for (AbstractInsnNode in : m.instructions.toArray()) {
			if (!(in instanceof MethodInsnNode) || !((MethodInsnNode) in).owner.equals(ORIGIN)) {
				continue;
			}
			InsnList call = new InsnList();
			int slot = 0;
			if (!isStatic) {
				call.add(new VarInsnNode(ALOAD, slot++));
			}
			for (Type arg : Type.getArgumentTypes(m.desc)) {
				call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
				slot += arg.getSize();
			}
			call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
			Type result = Type.getReturnType(m.desc);
			if (result.getSort() == Type.VOID) {
				call.add(new InsnNode(ACONST_NULL));
			} else if (result.getSort() < Type.ARRAY) {
				String box = BOXES[result.getSort()];
				call.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + result + ")L" + box + ";", false));
			}
			m.instructions.insert(in, call);
			m.instructions.remove(in);
		}
	}

	static MethodNode find(ClassNode c, String name, String desc) {
		for (MethodNode m : c.methods) {
			if (m.name.equals(name) && m.desc.equals(desc)) {
				return m;
			}
		}
		return null;
	}

	static boolean isWeaving(ClassNode c) {
		return Stream.of(c.visibleAnnotations, c.invisibleAnnotations).filter(l -> l != null)
				.flatMap(List<AnnotationNode>::stream).anyMatch(a -> a.desc.equals(WEAVING));
	}

	static ClassNode read(byte[] bytes, int flags) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, flags);
		return node;
	}

	static byte[] write(ClassNode node, int flags) {
		ClassWriter writer = new ClassWriter(flags);
		node.accept(writer);
		return writer.toByteArray();
	}

	/** The .class files of a jar or a folder, by internal name. */
	static Map<String, byte[]> readClasses(File path) throws IOException {
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		if (path.isDirectory()) {
			try (Stream<Path> files = Files.walk(path.toPath())) {
				for (Path p : files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
					String name = path.toPath().relativize(p).toString().replace(File.separatorChar, '/');
					classes.put(name.substring(0, name.length() - 6), Files.readAllBytes(p));
				}
			}
			return classes;
		}
		try (JarFile jar = new JarFile(path)) {
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				if (entry.getName().endsWith(".class")) {
					try (InputStream in = jar.getInputStream(entry)) {
						classes.put(entry.getName().substring(0, entry.getName().length() - 6), readAll(in));
					}
				}
			}
		}
		return classes;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
