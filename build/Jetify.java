/*
 * Copies the jar named by the first argument into the one named by the second, entry by entry.
 * Each .class entry is rewritten through ASM: support-library type names, nested types included,
 * become androidx names, and the onDetach body of the Caldroid fragment class becomes a bare
 * superclass call. Other entries are copied byte for byte.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Build tool: rewrites the support-library class names in a jar to their androidx names, and leaves out
 * what CaldroidFragment.onDetach does for the support library: it nulls Fragment.mChildFragmentManager by
 * reflection, which androidx's Fragment.performDetach reads right after onDetach.
 */
public class Jetify {
    public static void main(String[] args) throws IOException {
        Map<String, String> names = new HashMap<>();
        names.put("android/support/annotation/Nullable", "androidx/annotation/Nullable");
        for (String c : new String[] {"DialogFragment", "Fragment", "FragmentActivity", "FragmentManager", "FragmentPagerAdapter"})
            names.put("android/support/v4/app/" + c, "androidx/fragment/app/" + c);
        for (String c : new String[] {"PagerAdapter", "ViewPager"})
            names.put("android/support/v4/view/" + c, "androidx/viewpager/widget/" + c);
        // SimpleRemapper alone matches whole names only, so
        // android/support/v4/app/Fragment$SavedState would stay as is; the override maps the part
        // before the first '$' and keeps the rest, giving
        // androidx/fragment/app/Fragment$SavedState.
        Remapper remapper = new SimpleRemapper(names) {
            @Override
            public String map(String key) {
                String mapped = super.map(key);
                int dollar = key.indexOf('$');
                if (mapped == null && dollar > 0 && names.containsKey(key.substring(0, dollar)))
                    mapped = names.get(key.substring(0, dollar)) + key.substring(dollar);
                return mapped;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flag 0 makes ASM compute neither max sizes nor frames, so the injected body
                    // supplies its own maxs: one stack slot and one local for this; it has no
                    // branches, so it needs no frames.
                    ClassWriter writer = new ClassWriter(0);
                    boolean caldroid = e.getName().equals("com/roomorama/caldroid/CaldroidFragment.class");
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper) {
                        @Override
                        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                            // For every method but the target, the remapping visitor is returned
                            // as is and the reader streams the original body through it.
                            MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                            if (!caldroid || !name.equals("onDetach")) {
                                return method;
                            }
                            method.visitCode();
                            method.visitVarInsn(Opcodes.ALOAD, 0);
                            method.visitMethodInsn(Opcodes.INVOKESPECIAL, "androidx/fragment/app/DialogFragment", "onDetach", "()V", false);
                            method.visitInsn(Opcodes.RETURN);
                            method.visitMaxs(1, 1);
                            method.visitEnd();
                            // Returning null makes ClassReader skip the original code of onDetach,
                            // so only the body written above reaches the class.
                            return null;
                        }
                    }, 0);
                    data = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
    }
}
