package uk.ac.ic.doc.automed.editor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class implements a basic (and extendible) command line interpreter
 * It uses the reflection mechanism to determine what commands are supported,
 * their syntax, and their associated help text.
 *
 * Commands are implemented as public methods of the form
 * public String doCommandNameCommand(String[] args) throws Exception
 *
 * The message text of a CommandLineException thrown by a command
 * is printed to the output.  Output is wrapped every 80 characters
 * (see the wrapString method) on word boundaries.
 *
 * The result from other commands will be printed in standard format.
 * Strings are quoted unless they contain a newline, arrays are printed
 * as a comma separated list surrounded by square brackets.
 * All other values will be converted to a string using their toString() method.
 *
 * Each command can be associated with a public static (or instance) variable commandNameSyntax.
 * This member variable should contain a list of argument names each described with
 * a string.  If the first member of this list is an integer, then it specifies
 * the cardinality of the last argument:
 * -1  --- argument is optional
 * -2  --- argument is required and may be repeated any number of times
 * -3  --- argument is optional and may be repeated any times
 * These special values are defined as statics in this class.
 *
 * Also a command may optionally have a public instance (or static) variable commandNameHelp
 * containing its help text.  The variable name is the method name with the prefix "do" and
 * the suffix "Command" removed, with a lower case first letter, and the suffix "Help" or
 * "Syntax" appended.
 *
 * For example:
 *
 * public String doCommandNameCommand(String[] args) throws Exception 
 * public static String commandNameHelp = "help text goes here"
 * public static final String[] commandNameSyntax = { "-3", "arg1", "arg2", "arg3", "arg4" }
 */

public class CommandLineDriver {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		CommandLineDriver cld = new CommandLineDriver();
		try
		{
			cld.processCommands();
		}
		catch(Exception e)
		{
			System.err.println(e.toString());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Prompt printed before each command is read.
	 */
	private String prompt = ">";
	/**
	 * Maps the collection of commands available within the Editor.
	 */
	private Map editorCommands = null;
	/**
	 * Width used to truncate the one line help of each command.
	 */
	private int screenWidth = 80;
	
	private static final int CARD_NONE = 0;	/** Integer representing an absent sequence cardinality.**/
	private static final int CARD_OPTIONAL = -1;	/** Integer representing an optional sequence cardinality. **/
	private static final int CARD_AT_LEAST_ONE = -2;/** Integer representing at least one sequence cardinality. **/
	private static final int CARD_ANY = -3;/** Integer representing any number sequence cardinality. **/
	
	/**
	 * String forms of the CARD_ values, placed first in a syntax array; reflectCommandMethods
	 * parses them back to integers.
	 */
	protected static final String OPTIONAL = "-1";
	protected static final String AT_LEAST_ONE = "-2";
	protected static final String ANY = "-3";
	
	/**
	 * Reflection finds this field as stub "exit" plus "Help"; renaming it detaches the text from
	 * the command.
	 */
	public static final String exitHelp = 
		"Leave schema editor with optional exit code";

	/**
	 * Constructor command.
	 */
	public CommandLineDriver()
	{
		reflectCommandMethods();
	}
	
	/**
	 * Inner class describing one of the interpreter commands.
	 */
	class EditorCommand {

		/** name of command **/
		public String name;
		/** method to enact upon **/
		public Method method;
		/** small description to accompany command **/
		public String help;
		/** 'array' of arguments representing sequence **/
		public String[] syntax;
		/** cardinality of the last argument... **/
		public int lastArgCard;
		
		/**
		 * @return Returns a String representation (plainText) of 
		 * the syntax of this particular command.
		 */
		public String getSyntaxString()
		{
			// Example: exitSyntax gives name Exit, card -1 and one argument, so this yields
			// "java.lang.String Exit [ <ExitCode> ]".
			String ret = method.getReturnType().getName() + " " + name;

			// add all but last syntax String
			for (int i = 0; i < syntax.length - 1; i++)
				ret += " <" + syntax[i] + ">";

			// take care of final syntax String which has cardinality...
			if (syntax.length > 0)
			{
				switch(lastArgCard)
				{
					case -3:  ret += "{ <" + syntax[syntax.length-1] + "> }";	
							  break;
					case -2:  ret += " <" + syntax[syntax.length-1] + ">  { <" +
						                   syntax[syntax.length-1] + "> }"; 
							  break;
					case -1:  ret += " [ <" + syntax[syntax.length-1] + "> ]";  
							  break;
					// A positive card repeats the last argument that many times; zero prints
					// nothing.
					default: for (int i = 1; i <= lastArgCard; i++)
									ret += " <" + syntax[syntax.length-1] + ">"; 
							 break;
				}
			}	
			return ret;
		}
		
		/**
		 * @return Returns the first line of the help text associated with
		 * this command, prefixed with the command name and truncated to the screen width.
		 */
		public String getOneLineHelp()
		{
			String helpText = help;
			
			if (helpText.indexOf("\n") > -1)
				helpText = helpText.substring(0,helpText.indexOf("\n"));
			// The result is name plus " - " plus the text. For "help" the text is cut to 72
			// characters and the line is 79.
			if (helpText.length() > screenWidth - name.length() - 4)
				helpText = helpText.substring(0,screenWidth - name.length() - 4);

			return name + " - " + helpText;
		}
		
	}

	/**
	 * Method for reflecting over the attributes which make up the editor's various operations.
	 */
	public void reflectCommandMethods()
	{
		try 
		{
			// Reflect upon the methods of the derived subclass looking for
			// syntax commands...
			editorCommands = new TreeMap();
			// getMethods includes inherited public methods, so a subclass adds a command by
			// declaring a public doXxxCommand whose only parameter is exactly String[].
			Method[] methods = getClass().getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Class[] p = methods[i].getParameterTypes();
				if ((p.length == 1) && (p[0] == String[].class))
				{
					String methodName = methods[i].getName();
					if (methodName.startsWith("do") && methodName.endsWith("Command"))
					{
						EditorCommand ec = new EditorCommand();
						ec.method = methods[i];
						// This strips "do" (2 chars) and "Command" (7): doExitCommand gives name
						// "Exit" and stub "exit".
						ec.name = methodName.substring(2,methodName.length() - 7);

						String stub = ec.name.substring(0,1).toLowerCase() + ec.name.substring(1);
						try 
						{ 
							Field help = getClass().getField(stub + "Help");
							if (help == null) throw new NoSuchFieldException();
							ec.help = help.get(this).toString();
						}
						catch(NoSuchFieldException e) { ec.help = "No help available for this command"; }
						
						try
						{
							Field syntaxField = getClass().getField(stub + "Syntax");
							Object syntaxObj = syntaxField.get(this);
							// A null or non-array value counts as no syntax field.
							if (syntaxObj == null || ! syntaxObj.getClass().isArray())
								throw new NoSuchFieldException();
							Object[] syntax = (Object[])syntaxObj;
							if (syntax.length == 0)
							{
								ec.lastArgCard = 0;
								ec.syntax = new String[0];						
							}
							else 
							{
								try 
								{
									// A numeric first entry is the card and the rest are argument
									// names: {"-1", "ExitCode"} gives card -1 and {"ExitCode"}.
									ec.lastArgCard = Integer.parseInt(syntax[0].toString());
									ec.syntax = new String[syntax.length-1];
									for (int j = 0; j < ec.syntax.length; j++)
										ec.syntax[j] = syntax[j+1].toString();
								}
								catch(NumberFormatException e)
								{
									// With no numeric first entry, every element is an argument
									// name and each is taken exactly once.
									ec.lastArgCard = 1;
									ec.syntax = new String[syntax.length];
									for (int j = 0; j < ec.syntax.length; j++)
										ec.syntax[j] = syntax[j].toString();
								}
							}
						}
						catch(NoSuchFieldException e)
						{
							// With no syntax field, one placeholder plus CARD_ANY accepts any
							// number of arguments, including none.
							ec.lastArgCard = CARD_ANY;
							ec.syntax = new String[] { "???" };
						}
			
						// Keys are lower case and lookups lowercase the input, so commands are
						// case-insensitive. Two methods differing only in case share a key, and
						// the later one wins.
						editorCommands.put(stub.toLowerCase(),ec);
					}
				}
			}
		} 
		catch (Throwable t) {
			System.err.println(t.toString());
			t.printStackTrace(System.err);
		}
	}	
	
	/**
	 * This method causes the interactive user input loop to be permformed.
	 * User commands are read from the console. 
	 * @throws IOException We failed an I/O streaming operation.
	 */
	public void processCommands() throws IOException 
	{
		processCommands ( new InputStreamReader(System.in), 
						  new OutputStreamWriter(System.out) );
	}
	
	/**
	 * This method causes the interactive user input loop to be performed.
	 * The String representation of the return value from the operation is 
	 * printed back to the indicated output stream.  Commands which throw
	 * a CommandLineException can use the message contained within their exception 
	 * as the end-user information in the case of an error.  For any other exception
	 * the stack trace will be printed back to the client.
	 * This method terminates when a "quit" or "exit" command is issued or the input ends.
	 * @param rdr Reader containing streamed contents of command file.
	 * @param wtr Writer to contain output from command file.
	 * @throws IOException We failed an I/O streaming operation.
	 */
	public void processCommands(Reader rdr, Writer wtr) throws IOException
	{
		BufferedReader br = new BufferedReader(rdr);
		PrintWriter pw =  new PrintWriter(wtr, true);
		
		// print does not trigger the PrintWriter's auto-flush, so flush shows the prompt before
		// readLine blocks.
		pw.print("Type \"help\" for help options\n" + prompt);
		pw.flush();
		String cmd = br.readLine();
		// A bare quit or exit, or end of input, leaves the loop without calling the command. "exit
		// 3" runs the command and ends the process.
		while(cmd != null && ! cmd.trim().equalsIgnoreCase("quit") && ! cmd.trim().equalsIgnoreCase("exit"))
		{						
			try 
			{		
				// Wrapping uses a fixed 80, not screenWidth.
				pw.println(wrapString(stringify(dispatchCommand(cmd)),80));
			} 
			catch (CommandLineException e)
			{
				// A CommandLineException shows only its message; other failures print a stack
				// trace. The loop continues either way.
				pw.println(e.getMessage());
			} 
			catch (Throwable t) 
			{
 				pw.println(t);
				t.printStackTrace(pw);
			}
			pw.print(prompt);
			pw.flush();
			cmd = br.readLine();
		}
	}

	/**
	 * Each user requested command is processed by this method.  The provided command
	 * is initially tokenized to allow splitting of the command into its various
	 * elements.  Each command token is compared with the commands available within
	 * this editor to determine if the command is allowable.
	 * @param cmd String command provided by the end-user.
	 * @return Object representing the returned value of the invoked command.
	 * @throws Throwable Problem trying to invoke our method through reflection.
	 */
	public Object dispatchCommand(String cmd) throws Throwable
	{
		// Tokens are split on whitespace with no quoting, so no argument can contain a space.
		StringTokenizer stok = new StringTokenizer(cmd);
		int argc = stok.countTokens();
		
		if (argc > 0)
		{
			String cmdName = stok.nextToken();
			argc--;
			
			if (editorCommands.containsKey(cmdName.toLowerCase()))
			{	
				EditorCommand ec = (EditorCommand)editorCommands.get(cmdName.toLowerCase());
				switch(ec.lastArgCard)
				{
					// All but the last named argument are required; the last may appear any number
					// of times.
					case CARD_ANY:  if (argc < ec.syntax.length - 1)
										throw new CommandLineException("Command \"" + ec.name + 
											  "\" requires at least " + (ec.syntax.length-1) + " arguments!" +
											  "  (type 'help " + ec.name + "'for help)");
									break;
					// Every named argument is required, and the last may repeat.
					case CARD_AT_LEAST_ONE:  if (argc < ec.syntax.length)
										throw new CommandLineException("Command \"" + ec.name + 
											  "\" requires at least " + ec.syntax.length + " arguments!" +
											  "  (type 'help " + ec.name + "'for help)");
									break;
					// The last argument may be left out, so syntax.length-1 or syntax.length
					// tokens are allowed.
					case CARD_OPTIONAL:  if ((argc < ec.syntax.length-1) || 
										     (argc > ec.syntax.length))
										throw new CommandLineException("Command \"" + ec.name + 
											  "\" requires either " + (ec.syntax.length-1) + " or " +
											  ec.syntax.length + " arguments!" +
											  "  (type 'help " + ec.name + "'for help)");
									break;
					case CARD_NONE:  if (argc != 0)
										throw new CommandLineException("Command \"" + ec.name + 
											  "\" no arguments!" +
											  "  (type 'help " + ec.name + "'for help");
									break;
					// With card 1 this requires exactly syntax.length arguments.
					default:	    if (argc - ec.lastArgCard + 1 != ec.syntax.length)
										throw new CommandLineException("Command \"" + ec.name + 
											  "\" requires " + ec.syntax.length + " arguments!" +
											  "  (type 'help " + ec.name + "'for help)");
									break; 
					}
				
				String[] args = new String[argc];
				for (int i = 0; i < args.length; i++)
					args[i] = stok.nextToken();
				try 
				{
					// Wrapping args in Object[] passes the String[] as the single parameter
					// instead of spreading it as the argument list.
					return ec.method.invoke(this, new Object[] { args });
				} 
				catch (InvocationTargetException e) 
				{
					// Rethrowing the command's own exception lets a CommandLineException reach
					// processCommands as itself.
					throw e.getTargetException();
				}
			}
			else throw new CommandLineException("Unknown command \"" + cmdName +
				"\" (type \"help\" for help)");
		}
		// A blank line returns null, which processCommands prints as <NULL>.
		return null;
	}
	
	/**
	 * Converts the Object parameter into an appropriate String representation.
	 * @param obj Object to convert into a String.
	 * @return Returns a String representation of the Object cast to String.
	 */
	private static String stringify(Object obj)
	{
		// Example: new String[] {"a", "b"} becomes ["a", "b"]; primitive arrays are boxed element
		// by element through Array.get.
		if (obj == null) return "<NULL>";
		Class objClass = obj.getClass();

		if (objClass == String.class)
		{	
			if (((String)obj).indexOf("\n") < 0)
				return "\"" + obj + "\"";
			else
				return obj.toString();
		}
		if (objClass.isArray())
		{
			String retval = "[";
			int sz = Array.getLength(obj);
			for (int i = 0; i < sz; i++)
			{
				if (i > 0) retval += ", ";
				retval += stringify(Array.get(obj,i));
			}	
			return retval + "]";
		}
		return obj.toString();
	}
	
	/**
	 * Function that should wrap lines with a width of at most len characters
	 * The end of each line should be determined by inserting newline '\n' characters
	 * in place of available spaces prior to the len-th character.
	 * @param s String to be recursively wrapped.
	 * @param len Length of final wrapped String length.
	 * @return a wrapped String version of the provided parameter String.
	 */
	private static String wrapString(String s, int len)
	{
		// A string of exactly len characters still goes through wrapping.
		if (s.length() < len)
			return s;
		
		// Find nearest NewLine ...
		int nl = s.indexOf("\n");
		// An existing newline at or before index len ends the line there.
		if (nl == len)
			return s.substring(0,nl) + "\n" + wrapString(s.substring(nl+1),len);
		if (nl >= 0 && nl < len)
			return s.substring(0,nl) + "\n" + wrapString(s.substring(nl+1),len);
			 
		int ls = -1;
		int ns = s.indexOf(" ",ls+1);
		// This finds the last space before index len. For len 10, "hello big world" has it at 9,
		// giving "hello big" then "world".
		while(ns >= 0 && ns < len)
		{
			ls = ns;
			ns = s.indexOf(" ",ls+1);
		}
		
		// With no space before len, the line is cut hard at len characters.
		if (ls < 0)
			return s.substring(0,len) + "\n" + wrapString(s.substring(len),len); 
		
		return s.substring(0,ls) + "\n" + wrapString(s.substring(ls+1),len);
	}
	
	/**
	 * Declared fields for the exit and quit commands.
	 * These fields are utilised by the reflection mechanism.
	 */
	public static final String[] exitSyntax = { "-1", "ExitCode" };
	public static final String quitHelp = 
		"Leave schema editor with optional exit code";
	
	public String doExitCommand(String[] args)
	{
		// A non-numeric code exits with status 10; no argument exits with 0.
		if (args.length == 0) exitCommandLine(); else
		try
		{
			exitCommandLine(Integer.parseInt(args[0]));
		}
		catch(NumberFormatException e) { exitCommandLine(10); }
		return "bye";
	}
	
	/** Command.  Syntax: String quit( int exitCode ) **/
	public static final String[] quitSyntax = { "-1", "ExitCode" };
	public static final String helpHelp = 
		"List available commands or syntax and help for one command\n" +
		"  help commands - returns a list of commands with short help\n" +
		"  help <command> - returns syntax and full help on <command>\n" +
		"  help syntax - returns help on the syntax descriptions used by help";
		
	public String doQuitCommand(String[] args)
	{
		// Same behaviour as doExitCommand.
		if (args.length == 0) exitCommandLine(); else
		try
		{
			exitCommandLine(Integer.parseInt(args[0]));
		}
		catch(NumberFormatException e) { exitCommandLine(10); }
		return "bye";
	}

	/**
	 * Causes a clean exit of the command shell. 
	 */
	public void exitCommandLine() {
		exitCommandLine(0);
	}
	/**
	 * Caused a clean exit of the command line.  The optional parameter 'exitCode' returns unix exit value.
	 * @param exitCode exitCode to return to the environment.
	 */
	public void exitCommandLine(int exitCode) {
		// System.exit ends the JVM, so "bye" is never printed unless this method is overridden.
		System.exit(exitCode);
	}
	
	/** Command: String help( "commands" | ( "syntax" | String command )? ) **/
	public static final String[] helpSyntax = { "-1", "command" };

	public String doHelpCommand(String[] args) 
		throws IOException
	{
		String retval = "";
		
		// No argument shows the help command's own help.
		if (args.length == 0) args = new String[] { "help" };
		if (args[0].equalsIgnoreCase("commands"))
		{
			for (Iterator i = editorCommands.values().iterator(); i.hasNext();)
			{
				EditorCommand e = (EditorCommand)i.next();
				retval += e.getOneLineHelp() + "\n";
			}
		} else
		if (args[0].equalsIgnoreCase("syntax"))
		{
			retval = "A command's syntax is described by its return type followed by the command name followed" +
					 " by a list of arguments (each surrounded by angle brackets)." +
					 "  If the last argument is surrounded by square brackets then it is optional, if it is" +
					 " surrounded by curly brackets then it is optional and may be repeated any number of times.";
		} else
		{
			// The lookup key is lower case, while e.name keeps the case taken from the method
			// name.
			EditorCommand e = (EditorCommand)editorCommands.get(args[0].toLowerCase());
			if (e == null)
				retval = "Unknonw command \"" + args[0] + "\" (type \"help commands\" for a list of commands)";
			else	
				retval = e.name + ": " + e.getSyntaxString() + "\n" + e.help;
		}
		return retval;
	}
	
}
