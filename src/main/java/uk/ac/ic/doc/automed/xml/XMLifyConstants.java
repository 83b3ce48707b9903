/*
 * Holds integer codes of three kinds: bit flags that combine one value kind with placement and
 * recursion flags, boxed combinations of those flags, pass selectors, and numbered SAX event
 * states.
 */
package uk.ac.ic.doc.automed.xml;

public interface XMLifyConstants {

  /**
   * EXCLUDE and OBJECT share the value 0, so ORing OBJECT into a flag word adds nothing and the
   * two cannot be told apart by their bits.
   */
  final static int EXCLUDE = 0;                     // exclude property's values from the xml branch;
  final static int OBJECT = 0;

  /**
   * The kinds use bits 1, 2 and 4, and MEMBER, CHILDREN and RECURSE use the next three bits, so
   * one kind ORed with any set of these flags gives a distinct value.
   */
  final static int PRIMITIVE = 1;
  final static int DEFINITIVE = 2;
  final static int REFERENCE = 4;

  final static int MEMBER = 8;                  // member fields;
  final static int CHILDREN = 16;               // child fields;
  final static int RECURSE = 32;

  /* places where we can influence the processing */
  public final static int FIRSTPASS = 1;
  public final static int SECONDPASS = 2;
  /**
   * ONEPASS is 3, which is FIRSTPASS | SECONDPASS, so a bit test for either pass also matches it.
   */
  public final static int ONEPASS = 3;

  /**
   * EXCLUDE_MEMBER is plain 0 with no MEMBER bit, while OBJECT_MEMBER equals MEMBER alone, 8.
   */
  final static Integer EXCLUDE_MEMBER = new Integer(EXCLUDE);
  final static Integer PRIMITIVE_MEMBER = new Integer(PRIMITIVE | MEMBER);
  final static Integer OBJECT_MEMBER = new Integer(OBJECT | MEMBER);
  final static Integer DEFINITIVE_MEMBER = new Integer(DEFINITIVE | MEMBER);
  final static Integer REFERENCE_MEMBER = new Integer(REFERENCE | MEMBER);

  final static Integer PRIMITIVE_CHILDREN = new Integer(PRIMITIVE | CHILDREN);
  final static Integer OBJECT_CHILDREN = new Integer(OBJECT | CHILDREN);
  final static Integer DEFINITIVE_CHILDREN = new Integer(DEFINITIVE | CHILDREN);
  final static Integer REFERENCE_CHILDREN = new Integer(REFERENCE | CHILDREN);

  /**
   * For example, PRIMITIVE | MEMBER | CHILDREN gives 1 + 8 + 16 = 25.
   */
  final static Integer PRIMITIVE_MEMBER_AND_CHILDREN = new Integer(PRIMITIVE | MEMBER | CHILDREN);
  final static Integer OBJECT_MEMBER_AND_CHILDREN = new Integer(OBJECT | MEMBER | CHILDREN);
  final static Integer DEFINITIVE_MEMBER_AND_CHILDREN = new Integer(DEFINITIVE | MEMBER | CHILDREN);
  final static Integer REFERENCE_MEMBER_AND_CHILDREN = new Integer(REFERENCE | MEMBER | CHILDREN);

  final static Integer PRIMITIVE_MEMBER_RECURSE = new Integer(PRIMITIVE | MEMBER | RECURSE);
  final static Integer OBJECT_MEMBER_RECURSE = new Integer(OBJECT | MEMBER | RECURSE);
  final static Integer DEFINITIVE_MEMBER_RECURSE = new Integer(DEFINITIVE | MEMBER | RECURSE);
  final static Integer REFERENCE_MEMBER_RECURSE = new Integer(REFERENCE | MEMBER | RECURSE);

  final static Integer PRIMITIVE_CHILDREN_RECURSE = new Integer(PRIMITIVE | CHILDREN | RECURSE);
  final static Integer OBJECT_CHILDREN_RECURSE = new Integer(OBJECT | CHILDREN | RECURSE);
  final static Integer DEFINITIVE_CHILDREN_RECURSE = new Integer(DEFINITIVE | CHILDREN | RECURSE);
  final static Integer REFERENCE_CHILDREN_RECURSE = new Integer(REFERENCE | CHILDREN | RECURSE);

  // SAX parser EVENTS, lexical states
  final static int START_DOCUMENT = 1;
  /**
   * These event codes run from 1 to 13 and are not bit flags; they reuse values of the pass and
   * kind constants, so compare them only with each other.
   */
  final static int END_DOCUMENT = 2;
  final static int START_ELEMENT = 3;
  final static int END_ELEMENT = 4;
  final static int CHARACTERS = 5;
  final static int IGNORABLE_WHITESPACE = 6;
  final static int PROCESSING_INSTRUCTION = 7;
  final static int NOTATION_DECL = 8;
  final static int UNPARSED_ENTITY_DECL = 9;
  final static int WARNING = 10;
  final static int ERROR = 11;
  final static int FATAL_ERROR = 12;
  final static int SAX_ERROR = 13;

  /**
   * Declared inside an interface, this class is implicitly public and static; it is a checked
   * exception with no fields and no message constructor.
   */
  public class IgnoreNextElementException extends Exception {}

  }
