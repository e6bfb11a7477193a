/*
 * Runs emxRepairLogicalIdProgram_mxJPO through its (Context, String[]) constructor and mxMain over
 * a Context parsed from text that ref, inst and path assemble, then reads back the files it wrote
 * under a JUnit temp folder. Output names carry the process id, the status is 0 on success and 1
 * on a mistake, and newIds turns the repair log into a map for assertions. The last test builds
 * RepairManager directly to check the exact MQL request text in plain and -claas modes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.RepairTool.RepairManager;

import matrix.db.Context;

/** Runs the JPO as the host does, on a stand-in Context over data built here, and reads what it wrote. */
class RepairLogicalIdProgramTest {
    /**
     * The program runs in this JVM, so its output names use this same process id.
     */
    private static final String PID = String.valueOf(ProcessHandle.current().pid());
    /**
     * Prefix of an identifier line for inst, e.g. EXT + "a" gives
     * "attribute[PLMEntity.PLM_ExternalID] = a".
     */
    private static final String EXT = "attribute[PLMEntity.PLM_ExternalID] = ";
    /**
     * Identifier prefix that the -claas test uses for matching instances across versions.
     */
    private static final String CLAAS_ID = "attribute[CL_VPMInstanceAutoExt.CL_InstanceID] = ";

    /** R1 holds A and B with logical id X; C has X too, under R2; path SR1 refers to Z and B. */
    private static final String TWO_PARENTS = ref("R1", "V1", "") + ref("R2", "V2", "")
            + inst("A", "X", "R1", EXT + "a") + inst("B", "X", "R1", EXT + "b") + inst("C", "X", "R2", EXT + "c")
            + path("SR1", "1", "Z", "Y", "2", "B", "X");

    /**
     * A fresh folder for each test, which run(String, ...) passes as -dir.
     */
    @TempDir
    Path dir;

    /**
     * ref("R1", "V1", "") gives physicalid R1, logicalid LR1 and versionid V1; an empty more only
     * adds a blank line, which Context skips.
     */
    private static String ref(String pid, String vid, String more) {
        return "bus LPAbstractReference vplm\nphysicalid = " + pid + "\nlogicalid = L" + pid + "\nversionid = " + vid
                + "\n" + more + "\n";
    }

    /**
     * The identifier may hold several "select = value" lines joined by newlines, as the -claas
     * test does.
     */
    private static String inst(String pid, String lid, String parent, String identifier) {
        return "rel LPAbstractInstance vplm\nphysicalid = " + pid + "\nlogicalid = " + lid + "\nfrom.physicalid = "
                + parent + "\n" + identifier + "\n";
    }

    /** A SemanticRelation path; each element given as order, physicalid, logicalid. */
    private static String path(String id, String... elements) {
        // Elements come in threes, so the varargs length must be a multiple of three or elements[i
        // + 2] throws.
        StringBuilder text = new StringBuilder("path SemanticRelation vplm\nid = " + id + "\n");
        for (int i = 0; i < elements.length; i += 3) {
            // path("SR1", "1", "Z", "Y", "2", "B", "X") gives element 1 as Z/Y and element 2 as
            // B/X.
            text.append("element.order = ").append(elements[i]).append("\nelement.physicalid = ").append(elements[i + 1])
                    .append("\nelement.logicalid = ").append(elements[i + 2]).append('\n');
        }
        return text.toString();
    }

    private int run(Context context, String... args) throws Throwable {
        // The same context and args go to both the constructor and mxMain, and mxMain's int is the
        // status.
        return new emxRepairLogicalIdProgram_mxJPO(context, args).mxMain(context, args);
    }

    private int run(String data, String... options) throws Throwable {
        // run(data, "-table", "T") gives [-dir, <temp folder>, -table, T].
        String[] args = new String[options.length + 2];
        args[0] = "-dir";
        args[1] = dir.toString();
        System.arraycopy(options, 0, args, 2, options.length);
        return run(new Context(data), args);
    }

    private List<String> lines(String file) throws Exception {
        // Paths are relative to the temp folder; a file that was not written makes this throw.
        return Files.readAllLines(dir.resolve(file));
    }

    /** Repair_<pid>.log as physicalid -> new logical id. */
    private Map<String, String> newIds() throws Exception {
        Map<String, String> ids = new HashMap<>();
        for (String line : lines("Repair_" + PID + ".log")) {
            // split takes a regex, so the bar is escaped; a line "A|X|<new>" maps A to the new id
            // in field 2, and a physicalid listed twice keeps its last value.
            String[] fields = line.split("\\|");
            ids.put(fields[0], fields[2]);
        }
        return ids;
    }

    @Test
    void repairsDuplicatesUnderOneParentWithScriptsAndRollbacks() throws Throwable {
        // A and B share X under R1, so they are repaired; C is the only X under R2 and stays out
        // of the log.
        assertEquals(0, run(TWO_PARENTS));

        Map<String, String> ids = newIds();
        assertEquals(List.of("A", "B"), ids.keySet().stream().sorted().toList());
        assertTrue(ids.get("A").matches("[0-9A-F]{32}"), ids.get("A"));
        assertTrue(ids.get("B").matches("[0-9A-F]{32}"), ids.get("B"));
        assertNotEquals(ids.get("A"), ids.get("B"));
        assertTrue(lines("Repair_" + PID + ".log").contains("A|X|" + ids.get("A")));

        // SQL batches are numbered from 1, while MQL batches below are numbered from 0.
        List<String> sql = lines("SqlFiles/SQL" + PID + "_1.sql");
        assertEquals(2, sql.size());
        for (String pid : List.of("A", "B")) {
            assertTrue(sql.contains("update mxIdent set mxLogicalId=hextoraw('" + ids.get(pid)
                    + "') where mxPhysicalId=hextoraw('" + pid + "');"), sql.toString());
            // Each rollback line puts back the old logical id X.
            assertTrue(lines("SqlFiles/RollbackSQL" + PID + "_1.sql").contains(
                    "update mxIdent set mxLogicalId=hextoraw('X') where mxPhysicalId=hextoraw('" + pid + "');"));
        }

        // Element 2 of SR1 refers to B and takes B's new id; element 1 refers to Z, which is not
        // repaired, so it gets no line. The double spaces are part of the expected text.
        assertEquals(List.of("trigger off;", "verbose off;", "modify path  SR1  element 2 logicalid " + ids.get("B") + ";",
                "trigger on;"), lines("MqlFiles/MQL" + PID + "_0.mql"));
        assertEquals(List.of("trigger off;", "verbose off;", "modify path  SR1  element 2 logicalid X;", "trigger on;"),
                lines("MqlFiles/RollbackMQL" + PID + "_0.mql"));
        // The first RunMQL line runs batch 0 inside one transaction and outputs its index.
        assertEquals("start transaction;run \"MQL" + PID + "_0.mql\";commit transaction;output 0;",
                lines("MqlFiles/RunMQL" + PID + ".mql").get(0));
    }

    @Test
    void aScriptOrTheLogThatCannotBeWrittenFailsTheRun() throws Throwable {
        // A folder standing where the file goes makes that write fail.
        List<String> blocked = List.of("SqlFiles/SQL" + PID + "_1.sql", "MqlFiles/MQL" + PID + "_0.mql", "Repair_" + PID + ".log");
        for (String file : blocked) {
            // Each blocked file gets its own output folder, named 0, 1 and 2, so a folder made in
            // one round cannot block a later round.
            Path out = dir.resolve(String.valueOf(blocked.indexOf(file)));
            Files.createDirectories(out.resolve(file));
            // The file name is the assertion message, so a failure shows which write went
            // unnoticed.
            assertEquals(1, run(new Context(TWO_PARENTS), "-dir", out.toString()), file);
        }
    }

    @Test
    void laterVersionGetsTheSameNewIdByIdentifierIncludingThroughTheMqlLookUp() throws Throwable {
        // R2 is a later version of R1 (one versionid); B2's identifier is not in the query's
        // select, so only the MQL look-up can tell that it is A1.
        String data = ref("R1", "V", "") + ref("R2", "V", "")
                + inst("A1", "X", "R1", EXT + "w1") + inst("A2", "X", "R1", EXT + "w2")
                + inst("B1", "X", "R2", EXT + "w2") + inst("B2", "X", "R2", "attribute[PLM_ExternalID] = w1");
        // A1/w1 and A2/w2 sit under R1; B1/w2 and B2/w1 sit under R2. B1 must take A2's new id and
        // B2 must take A1's.
        assertEquals(0, run(data));

        Map<String, String> ids = newIds();
        assertEquals(4, ids.size());
        assertNotEquals(ids.get("A1"), ids.get("A2"));
        assertEquals(ids.get("A2"), ids.get("B1"));
        assertEquals(ids.get("A1"), ids.get("B2"));
    }

    @Test
    void tableOptionWritesElementTableScriptsAndNoMql() throws Throwable {
        // The -table option writes _PE_ SQL against the named table and must not create the
        // MqlFiles folder at all.
        assertEquals(0, run(TWO_PARENTS, "-table", "T"));

        String newA = newIds().get("A");
        assertTrue(lines("SqlFiles/SQL_PE_" + PID + "_1.sql")
                .contains("update T set LXLOGICALID=hextoraw('" + newA + "') where LXPHYSICALID=hextoraw('A');"));
        assertTrue(lines("SqlFiles/RollbackSQL_PE_" + PID + "_1.sql")
                .contains("update T set LXLOGICALID=hextoraw('X') where LXPHYSICALID=hextoraw('A');"));
        assertFalse(Files.exists(dir.resolve("MqlFiles")));
    }

    @Test
    void claasModeRepairsOnlyV6AndTmReferencesOfTheProjectAndMatchesByClaasInstanceId() throws Throwable {
        String master = "attribute[CL_VPMReferenceAutoExt.CL_Master] = ";
        // In R2 the external ids are swapped against the CLAAS ids, so the match shows which is used.
        String data = ref("R1", "V", "project = P\n" + master + "V6") + ref("R2", "V", "project = P\n" + master + "TM")
                + ref("R3", "V3", "project = Q\n" + master + "V6") + ref("R4", "V4", "project = P\n" + master + "Other")
                + inst("A1", "X", "R1", EXT + "e1\n" + CLAAS_ID + "c1") + inst("A2", "X", "R1", EXT + "e2\n" + CLAAS_ID + "c2")
                + inst("B1", "X", "R2", EXT + "e1\n" + CLAAS_ID + "c2") + inst("B2", "X", "R2", EXT + "e2\n" + CLAAS_ID + "c1")
                + inst("C1", "X", "R3", CLAAS_ID + "c1") + inst("C2", "X", "R3", CLAAS_ID + "c2")
                + inst("D1", "X", "R4", CLAAS_ID + "c1") + inst("D2", "X", "R4", CLAAS_ID + "c2");
        // R1 (P, V6) and R2 (P, TM) are repaired. R3 is left out by its project Q and R4 by its
        // master Other. Pairing by CLAAS id matches A1 with B2 (c1) and A2 with B1 (c2), whereas
        // the external ids would have paired A1 with B1 (e1).
        assertEquals(0, run(data, "-claas", "-project", "P"));

        Map<String, String> ids = newIds();
        assertEquals(List.of("A1", "A2", "B1", "B2"), ids.keySet().stream().sorted().toList());
        assertEquals(ids.get("A1"), ids.get("B2"));
        assertEquals(ids.get("A2"), ids.get("B1"));
    }

    @Test
    void verboseTracesEachInstance() throws Throwable {
        assertEquals(0, run(TWO_PARENTS, "-verbose"));

        List<String> trace = lines("Trace_" + PID + ".claas");
        // C is traced as added even though it is not repaired.
        assertTrue(trace.contains("instance added : ref Id :R2| pid :C| lid :X"), trace.toString());
        assertTrue(trace.contains("instance added for repair : pid :A| lid :X"), trace.toString());
    }

    @Test
    void mistakesReturnOneAndWriteNoRepairFiles() throws Throwable {
        String out = dir.resolve("out").toString();
        Context open = new Context(TWO_PARENTS);
        // An already active transaction must make the run fail.
        open.start(false);
        assertEquals(1, run(open, "-dir", out));
        // The calls after it are an unknown option, -table with no value, -dir followed by another
        // option, and no -dir at all.
        assertEquals(1, run(new Context(TWO_PARENTS), "-dir", out, "-bogus"));
        assertEquals(1, run(new Context(TWO_PARENTS), "-dir", out, "-table"));
        assertEquals(1, run(new Context(TWO_PARENTS), "-dir", "-verbose"));
        assertEquals(1, run(new Context(TWO_PARENTS), "-verbose"));
        // None of the failing runs may create the output folder.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void moreThanAThousandRepairsAndPathElementsAreSplitIntoBatches() throws Throwable {
        StringBuilder data = new StringBuilder(ref("R", "V", ""));
        for (int i = 0; i < 1001; i++) {
            // 1001 instances share X under R, and each has its own one-element path.
            data.append(inst("I" + i, "X", "R", EXT + i)).append(path("SR" + i, "1", "I" + i, "X"));
        }
        assertEquals(0, run(data.toString()));

        // 1001 SQL lines split as 1000 in batch 1 and 1 in batch 2.
        assertEquals(1000, lines("SqlFiles/SQL" + PID + "_1.sql").size());
        assertEquals(1, lines("SqlFiles/SQL" + PID + "_2.sql").size());
        // Each MQL batch has three wrapper lines (trigger off, verbose off, trigger on) around its
        // element lines, so 1000 elements give 1003 lines and 1 element gives 4.
        assertEquals(1000 + 3, lines("MqlFiles/MQL" + PID + "_0.mql").size());
        assertEquals(1 + 3, lines("MqlFiles/MQL" + PID + "_1.mql").size());
        List<String> runMql = lines("MqlFiles/RunMQL" + PID + ".mql");
        assertTrue(runMql.get(0).endsWith("MQL" + PID + "_0.mql\";commit transaction;output 0;"));
        assertTrue(runMql.get(1).endsWith("MQL" + PID + "_1.mql\";commit transaction;output 1;"));
    }

    @Test
    void eachHolderOfARepeatedLogicalIdIsRepairedOnce() throws Throwable {
        // I1, I3 and I4 share A; I2 alone has B and stays untouched.
        assertEquals(0, run(ref("R", "V", "") + inst("I1", "A", "R", EXT + "1") + inst("I2", "B", "R", EXT + "2")
                + inst("I3", "A", "R", EXT + "3") + inst("I4", "A", "R", EXT + "4")));

        // Three lines, so no holder is logged twice even though A repeats.
        assertEquals(3, lines("Repair_" + PID + ".log").size());
        assertEquals(List.of("I1", "I3", "I4"), newIds().keySet().stream().sorted().toList());
    }

    @Test
    void mqlRequestsHaveTheDocumentedText() throws Throwable {
        // Option keys are given without the leading dash, and claas is the string "true".
        Map<String, String> options = Map.of("dir", dir.toString(), "claas", "true", "project", "P1");
        // Context("") is an empty store, so runRepair finds nothing to repair.
        RepairManager claas = new RepairManager(new Context(""), options);
        claas.runRepair();
        // The claas query filters on master V6 and the project from the options.
        assertEquals("temp query bus LPAbstractReference * * where 'attribute[CL_VPMReferenceAutoExt.CL_Master]== \"V6\""
                + " and project == \"P1\"' select versionid physicalid id;", claas.buildRequestForReference());
        assertEquals("query connection type LPAbstractInstance where 'physicalid==\"P\"'  select"
                + " attribute[CL_VPMInstanceAutoExt.CL_InstanceID] id;", claas.buildRequestForSimilarInstance("P"));

        // With no claas option, the reference query has no where clause, and the look-up selects
        // PLM_ExternalID.
        RepairManager plain = new RepairManager(new Context(""), Map.of("dir", dir.toString()));
        assertEquals("temp query bus LPAbstractReference * * select versionid physicalid id;",
                plain.buildRequestForReference());
        assertEquals("query connection type LPAbstractInstance where 'physicalid==\"P\"'  select attribute[PLM_ExternalID] id;",
                plain.buildRequestForSimilarInstance("P"));
    }
}
