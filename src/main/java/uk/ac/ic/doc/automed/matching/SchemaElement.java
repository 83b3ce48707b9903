package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * A schema object as the matcher sees it, with the values of its extent. A nodal object (a table)
 * has the values of its extent as instances. A link-nodal object (a column) has the values of its
 * extent's pairs {key, value}; compared as a link-nodal (not atomic) it also carries the keys, row
 * by row, as an attached element. Instances are read through the query processor on first use and
 * kept. Elements are registered by their schema object, so each object has one element of each kind.
 */
public class SchemaElement {
  /** Data type patterns of the instances: all numbers, no digits, digits and text, or none. */
  public static final Integer NUM = new Integer(1);
  public static final Integer CHAR = new Integer(2);
  public static final Integer NUMCHAR = new Integer(3);
  public static final Integer ELSE = new Integer(4);

  /** Elements by the string of their schema object's hash code: [0] not atomic, [1] atomic. */
  private static final Map[] registry = { new HashMap(), new HashMap() };

  /**
   * Matched as prefixes of the lower-cased type name, for example "integer" by "int" and "decimal"
   * by "dec". Character types are tested before numeric ones.
   */
  private static final String[] CHAR_TYPES = { "char", "text", "string", "clob" };
  private static final String[] NUMERIC_TYPES = { "int", "serial", "num", "dec", "float", "double", "real", "money" };

  private final SchemaObject object;
  private final boolean atomic;
  private String[] instances;
  /**
   * Stays empty until the instances are read, and for atomic elements and tables it stays empty
   * after that.
   */
  private SchemaElement[] attached = new SchemaElement[0];

  private SchemaElement(SchemaObject object, boolean atomic) {
    this.object = object;
    this.atomic = atomic;
  }

  /** An element whose instances are given, not read; used for the keys attached to a column. */
  SchemaElement(SchemaObject object, boolean atomic, String[] instances) {
    this(object, atomic);
    this.instances = instances;
  }

  /**
   * The elements of a schema whose construct class is level (1 nodal, 2 link-nodal), with their
   * instances read.
   */
  public static SchemaElement[] getSchemaElements(Schema s, int level, boolean atomic) throws Exception {
    SchemaObject[] objects = s.getSchemaObjects();
    ArrayList elements = new ArrayList();
    for (int i = 0; i < objects.length; i++) {
      if (objects[i].getConstruct().getConstructClass() != level)
        continue;
      SchemaElement element = getElement(objects[i], atomic);
      element.readInstances();
      elements.add(element);
    }
    return (SchemaElement[]) elements.toArray(new SchemaElement[0]);
  }

  public static SchemaElement getElement(SchemaObject o, boolean atomic) {
    // Registered by the string of the hash code. A different object with the same hash replaces
    // the earlier element, so the String lookup returns only the latest one.
    Map map = registry[atomic ? 1 : 0];
    String key = String.valueOf(o.hashCode());
    // Synchronised so that concurrent callers get the same element for one object.
    synchronized (map) {
      SchemaElement element = (SchemaElement) map.get(key);
      if (element == null || !element.object.equals(o)) {
        element = new SchemaElement(o, atomic);
        map.put(key, element);
      }
      return element;
    }
  }

  /** The element registered under key, the string of its schema object's hash code. */
  public static SchemaElement getElement(String key, boolean atomic) throws MatchException {
    // Throws unless an element was registered under key by the other getElement.
    Map map = registry[atomic ? 1 : 0];
    synchronized (map) {
      SchemaElement element = (SchemaElement) map.get(key);
      if (element == null)
        throw new MatchException("No schema element " + key);
      return element;
    }
  }

  public SchemaObject getSchemaObject() {
    return object;
  }

  public String getName() {
    return object.getValue();
  }

  /**
   * Reads on the first call. Failures are rethrown unchecked, so callers see no checked exception.
   */
  public String[] getInstances() {
    try {
      readInstances();
    } catch (Exception e) {
      throw InconsistentException.newInconsistentException("Can't read the instances of " + this, e);
    }
    return instances;
  }

  public SchemaElement[] getAttachedElements() {
    // attached is set only while instances are read, so they are read first.
    getInstances();
    return attached;
  }

  /**
   * Evaluates the object's extent. A column's extent holds pairs {key, value}: the values are the
   * instances and, unless atomic, the keys become an attached element.
   */
  private synchronized void readInstances() throws Exception {
    // Read once. The method is synchronised, so concurrent first reads evaluate the query only
    // once.
    if (instances != null)
      return;
    ASG q = new ASG(object.getSchemeNamesString());
    QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
    qpc.setCacheStatus(false);
    Schema s = object.getSchema();
    new QueryProcessor().process(q, s, new Schema[] { s }, "++", qpc);
    // A result that is not a collection gives no instances.
    ArrayList cells = q.root().representsCollection() ? ASG.fromASGCollection(q.root()) : new ArrayList();
    String[] values = new String[cells.size()];
    String[] keys = new String[cells.size()];
    boolean pairs = object.getConstruct().getConstructClass() == 2;
    for (int i = 0; i < values.length; i++) {
      Cell c = (Cell) cells.get(i);
      // For a column, the last tuple item is the value and the rest is the key. For example,
      // {k1,k2,v} gives value v and the key as the tuple {k1,k2}. A non-tuple cell leaves its key
      // null.
      if (pairs && c.representsTuple() > 1) {
        ArrayList items = ASG.fromASGTuple(c);
        values[i] = value((Cell) items.get(items.size() - 1));
        keys[i] = items.size() == 2 ? value((Cell) items.get(0))
            : ASG.toASGTuple(new ArrayList(items.subList(0, items.size() - 1))).toString();
      } else
        values[i] = value(c);
    }
    if (pairs && !atomic) {
      SchemaObject[] refs = object.getReferencedSchemaObjects();
      // The keys element takes the referenced (table) object, or the column itself when it refers
      // to none. It is built directly and is never registered.
      attached = new SchemaElement[] { new SchemaElement(refs.length > 0 ? refs[0] : object, false, keys) };
    }
    instances = values;
  }

  /** The text of a value, strings without their quotes. */
  private static String value(Cell c) {
    String text = c.toString();
    // "'abc'" gives abc. A lone "'" is shorter than 2 and is kept as it is.
    if (c.isString() && text.length() >= 2 && text.startsWith("'") && text.endsWith("'"))
      return text.substring(1, text.length() - 1);
    return text;
  }

  public int numOfInstances() throws MatchException {
    return getInstances().length;
  }

  public int getNumOfDistinctInstances() throws MatchException {
    return new HashSet(Arrays.asList(getInstances())).size();
  }

  /** Each distinct value with its count, fewest first. */
  public Instance[] getInstancesSorted() throws MatchException {
    // Counted in first-seen order. Object sorting in Arrays.sort is stable, so equal counts keep
    // that order.
    Map counts = new LinkedHashMap();
    String[] values = getInstances();
    for (int i = 0; i < values.length; i++) {
      Integer n = (Integer) counts.get(values[i]);
      counts.put(values[i], new Integer(n == null ? 1 : n.intValue() + 1));
    }
    Instance[] sorted = new Instance[counts.size()];
    int i = 0;
    for (Iterator it = counts.entrySet().iterator(); it.hasNext(); i++) {
      Map.Entry e = (Map.Entry) it.next();
      sorted[i] = new Instance((String) e.getKey(), ((Integer) e.getValue()).intValue());
    }
    Arrays.sort(sorted, new Instance());
    return sorted;
  }

  public String getRandomInstance() throws UninstantiatedException {
    String[] values = getInstances();
    // Throws here because a random index cannot be drawn from zero values.
    if (values.length == 0)
      throw new UninstantiatedException(this + " has no instances");
    return values[Util.random(values.length)];
  }

  public boolean containsInstance(String value) throws MatchException {
    return Arrays.asList(getInstances()).contains(value);
  }

  /**
   * 1 for a character type, 2 for a numeric type, 3 for any other type named in the scheme. A
   * scheme without a type takes it from the instances: 2 when all are numbers, else 1.
   */
  public int getDataType() throws MatchException {
    Object[] names = object.getSchemeNames();
    // Scans scheme names from index 2 on; the first recognised type wins and unrecognised names
    // are skipped.
    for (int i = 2; i < names.length; i++) {
      String type = String.valueOf(names[i]).toLowerCase();
      if (startsWithAny(type, CHAR_TYPES))
        return 1;
      if (startsWithAny(type, NUMERIC_TYPES))
        return 2;
      if (type.startsWith("date") || type.startsWith("time") || type.startsWith("bool"))
        return 3;
    }
    // With no type in the scheme, the instances decide. Without instances the pattern is ELSE,
    // which gives 1.
    return getDtPattern() == NUM ? 2 : 1;
  }

  private static boolean startsWithAny(String s, String[] prefixes) {
    for (int i = 0; i < prefixes.length; i++)
      if (s.startsWith(prefixes[i]))
        return true;
    return false;
  }

  public Integer getDtPattern() {
    // All three range methods and getAverages depend on this pattern.
    String[] values = getInstances();
    // Without instances the pattern is ELSE, never NUM.
    if (values.length == 0)
      return ELSE;
    boolean allNumbers = true, anyDigit = false;
    for (int i = 0; i < values.length; i++) {
      // Double.parseDouble also accepts "1e3", "NaN" and surrounding spaces, so such values count
      // as numbers.
      if (!isNumber(values[i]))
        allNumbers = false;
      if (digits(values[i]) > 0)
        anyDigit = true;
    }
    // For example, {"12","3.5"} gives NUM, {"a1","b"} gives NUMCHAR and {"a","b"} gives CHAR.
    if (allNumbers)
      return NUM;
    return anyDigit ? NUMCHAR : CHAR;
  }

  private static boolean isNumber(String s) {
    try {
      Double.parseDouble(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static int digits(String s) {
    int n = 0;
    for (int i = 0; i < s.length(); i++)
      if (Character.isDigit(s.charAt(i)))
        n++;
    return n;
  }

  /**
   * Mean, median and standard deviation of the numbers for NUM elements, of the value lengths
   * otherwise; null without instances.
   */
  public Averages getAverages() {
    String[] values = getInstances();
    if (values.length == 0)
      return null;
    // Only NUM values are parsed as numbers, and each of them parsed in getDtPattern, so numbers()
    // cannot throw here.
    double[] numbers = getDtPattern() == NUM ? numbers(values) : lengths(values);
    try {
      double mean = Util.getAverage(numbers);
      // getMedium gets a copy, so nothing it does to the array changes the numbers the deviation
      // is computed from.
      return new Averages(new double[] { mean, Util.getMedium((double[]) numbers.clone()),
          Util.getStandardDeviation(numbers, mean) });
    } catch (UninstantiatedException e) {
      // Treated like an element with no instances.
      return null;
    }
  }

  private static double[] numbers(String[] values) {
    double[] numbers = new double[values.length];
    for (int i = 0; i < values.length; i++)
      numbers[i] = Double.parseDouble(values[i]);
    return numbers;
  }

  private static double[] lengths(String[] values) {
    double[] lengths = new double[values.length];
    for (int i = 0; i < values.length; i++)
      lengths[i] = values[i].length();
    return lengths;
  }

  private static double[] digitCounts(String[] values) {
    double[] counts = new double[values.length];
    for (int i = 0; i < values.length; i++)
      counts[i] = digits(values[i]);
    return counts;
  }

  private static Range range(double[] numbers) {
    // Empty input gives null, which is how the range getters report no instances.
    if (numbers.length == 0)
      return null;
    double min = numbers[0], max = numbers[0];
    for (int i = 1; i < numbers.length; i++) {
      min = Math.min(min, numbers[i]);
      max = Math.max(max, numbers[i]);
    }
    return new Range(min, max);
  }

  /** Range of the value lengths; null without instances. */
  public Range getLengthRange() {
    return range(lengths(getInstances()));
  }

  /** Range of the values of a NUM element; null for others. */
  public Range getNumRange() {
    return getDtPattern() == NUM ? range(numbers(getInstances())) : null;
  }

  /** Range of the number of digits in the values of a CHAR or NUMCHAR element; null for others. */
  public Range getNumCharRange() {
    Integer pattern = getDtPattern();
    // Identity comparison works because getDtPattern returns the constants themselves.
    return pattern == CHAR || pattern == NUMCHAR ? range(digitCounts(getInstances())) : null;
  }

  /** The schema object's string, by which its schema finds it again. */
  public String toString() {
    return object.toString();
  }

  public boolean equals(Object o) {
    // Equality ignores the atomic flag, so the atomic and non-atomic elements of one object are
    // equal.
    return o instanceof SchemaElement && object.equals(((SchemaElement) o).object);
  }

  public int hashCode() {
    // Consistent with equals, which compares only the schema object.
    return object.hashCode();
  }
}
