/*
 * Smoke test: setUp builds an ExecuteGraphCommand with a null argument, and the test passes as
 * long as actionPerformed(null) returns without throwing.
 */
package uk.ac.ic.doc.automed.tests.p2p.qproc.commands;

import junit.framework.TestCase;

import uk.ac.ic.doc.automed.p2p.qproc.commands.ExecuteGraphCommand;

public class ExecuteGraphWithRangeCommandTest extends TestCase {

	private ExecuteGraphCommand execG;
	
	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception 
	{
		super.setUp();
		execG = new ExecuteGraphCommand(null);
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception 
	{
		super.tearDown();
		execG = null;
	}

	/*
	 * Test method for 'uk.ac.ic.doc.automed.p2p.qproc.commands.ExecuteGraphCommand.actionPerformed(ActionEvent)'
	 */
	public void testActionPerformed() 
	{
		// No assertion follows; only an exception from the call fails the test.
		execG.actionPerformed(null);
		
	}

}
