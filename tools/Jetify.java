// Build tool: rewrites AARs built on the old Android support library to the androidx names
// (classes and resources), through the Jetifier processor, so they sit beside androidx in the build.
// Usage: java -cp <jetifier jars> tools/Jetify.java <out-dir> <aar>...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        // args[0] is the output directory, so running with no arguments throws
        // ArrayIndexOutOfBoundsException before anything is written.
        File out = new File(args[0]);
        out.mkdirs();
        Set<FileMapping> files = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            File in = new File(args[i]);
            // Each output keeps its input's bare file name, so two inputs with the same name from
            // different folders map to the same output file.
            files.add(new FileMapping(in, new File(out, in.getName())));
        }
        // The rewrite rules come from Jetifier's built-in default configuration; no configuration
        // file is read from the command line.
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        // All inputs are transformed in this single call, once the whole set of mappings has been
        // built.
        processor.transform2(files, true, false);
    }
}
