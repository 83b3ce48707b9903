/*
 * Runs SSMDR shell commands by tokenizing a command line and handing it to DSR.dispatchCommand
 * with SSMDR as the command class, returning what the command printed. It checks that a format
 * created straight in the repository is found by name and by id. It also checks that a missing
 * name, an unknown command and a non-numeric argument each end in an exception with a telling
 * message.
 */
package uk.ac.ic.doc.automed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SSMDR shell's commands through DSR.dispatchCommand, against the repository database.
 */
public class SSMDRShellTest {

    private static String run(String line) throws Exception {
        // Set on every call, so dispatch resolves commands against SSMDR whatever class was set
        // before.
        DSR.setCommandClass(SSMDR.class);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output goes to buf; the finally restores System.out even when the command throws, so a
        // failing command does not leave later output captured.
        System.setOut(new PrintStream(buf, true));
        try {
            DSR.dispatchCommand(Util.tokenize(line));
        } finally {
            System.setOut(out);
        }
        // trim drops the line terminator the command prints, so results compare as bare values.
        return buf.toString().trim();
    }

    @Test
    public void lookupFindsInsertedFormatAndReportsMissingOnes() throws Exception {
        // nanoTime makes the format name unique for each run, so repeated runs on the same
        // repository do not clash.
        String name = "fmt_" + System.nanoTime();
        int sfid = SSMDR.createSSDFormat(name);
        assertEquals(String.valueOf(sfid), run("getSFIDByName " + name));
        assertEquals(name, run("getSSDFormatName " + sfid));
        try {
            run("getSFIDByName no_such_" + name);
            fail("a missing format must be reported");
        } catch (SSMDRException e) {
            assertTrue(e.getMessage().contains("no_such_" + name));
        }
    }

    @Test
    public void badCommandsGiveTheShellsMessages() throws Exception {
        try {
            run("getSFIDByNme x");
            fail();
        } catch (DSRException e) {
            assertTrue(e.getMessage().startsWith("Unknown command: getSFIDByNme"));
        }
        try {
            run("getSSDFormatName notanumber");
            fail();
        } catch (DSRException e) {
            assertTrue(e.getMessage().contains("not a number"));
        }
    }
}
