/*
 * Builds small synthetic ARFF files to test RandomForest. Training from a file must leave the file
 * unchanged and write a text model beside it, which readExternal loads with the requested number
 * of trees. Utils.join must print decimal points even under a German locale. When the class list
 * names labels absent from the data, each tree must still predict label 5 and not a shifted index.
 */
package cytemex.validation.classifiers;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cytemex.validation.util.Utils;

public class RandomForestTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Rows "id,a,a,class" in the layout spectraToARFF writes, two attributes far apart per class. */
    private File arff(int... classes) throws Exception {
        // The header lines and an empty line come first, and the data rows are appended after
        // them.
        List<String> lines = new ArrayList<>(Arrays.asList("@relation spectra", "@data", ""));
        // Gives four rows per class, with classes taken in turn. Row i of class c gets attributes
        // 10c + i%3 and 10c - i%2, so each class sits about 10 apart. Example: for classes (0, 1),
        // i = 3 gives c = 1 and the row "s3,10,9,1".
        for (int i = 0; i < 4 * classes.length; i++) {
            int c = classes[i % classes.length];
            lines.add("s" + i + "," + (10 * c + i % 3) + "," + (10 * c - i % 2) + "," + c);
        }
        File file = dir.newFile("class.arff");
        Files.write(file.toPath(), lines, StandardCharsets.US_ASCII);
        return file;
    }

    @Test
    public void buildingFromAnArffFileKeepsItAndWritesALoadableTextModel() throws Exception {
        File file = arff(0, 1);
        List<String> training = Files.readAllLines(file.toPath());
        // A null class list; since getSize is later expected to be 3, the last argument sets the
        // tree count here.
        new RandomForest().buildClassifier(file, null, 3);
        assertEquals(training, Files.readAllLines(file.toPath()));
        RandomForest text = new RandomForest();
        // The text model is read from "class-txt.ser" in the same folder, its name derived from
        // "class.arff".
        try (BufferedReader in = new BufferedReader(new FileReader(new File(dir.getRoot(), "class-txt.ser")))) {
            text.readExternal(in);
        }
        assertEquals(3, text.getSize());
    }

    @Test
    public void arffValuesKeepADecimalPointInADecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // Germany uses a decimal comma, which would clash with the comma used as the field
        // separator if the number format followed the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.5,-1.25", Utils.join(new double[]{0.5, -1.25}, ",", 8));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aClassOfTheListMissingFromTheDataLeavesTheLaterLabels() throws Exception {
        RandomForest rf = new RandomForest();
        // Rows of class 5 have attributes near 50, so the point (50, 50) lies among them, and
        // labels 2, 3 and 4 have no rows at all.
        rf.buildClassifier(arff(0, 1, 5), Arrays.asList(0, 1, 2, 3, 4, 5), 3);
        for (RandomTree tree : rf.getTrees()) {
            assertEquals(5, tree.classifyInstance(new double[]{50, 50}));
        }
    }
}
