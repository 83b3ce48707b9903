/*
 * Static helpers that parse strings into numbers, compute summary statistics over double arrays,
 * and count a character's occurrences in strings. Every statistic rejects a null or empty array
 * with UninstantiatedException, so output from getNumbers that parsed nothing cannot be passed on
 * to them. One Random instance is shared by all callers of random.
 */
package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class Util {
  private static Random randomEngine = new Random();
  
  public static void printDate(String msg){
     System.out.println(new Date() + " " + msg);
  }
  
  public static int random(int max) {
    // Returns a value from 0 to max-1; max must be positive, or Random throws
    // IllegalArgumentException.
    return randomEngine.nextInt(max);
  }
  
  public static double[] getNumbers(String[] strings) throws UninstantiatedException {
    if (strings == null || strings.length == 0)
      throw new UninstantiatedException("Uninstantiated array");
    ArrayList numbers = new ArrayList();
    for (int i = 0; i < strings.length; i ++){
      // Entries that fail to parse, including null ones, are silently dropped. So {"1","x","2.5"}
      // yields {1.0, 2.5}, and an input with no valid entries yields an empty array.
      try {
        Double d = Double.valueOf(strings[i]);
        numbers.add(d);
      } catch (Exception e) {
      }
    }
    
    double[] result = new double[numbers.size()];
    int index = 0;
    for (Iterator it = numbers.iterator(); it.hasNext(); )
      result[index ++] = ((Double)it.next()).doubleValue();
    return result;
  }

  public static double getMaximum(double[] numbers) throws UninstantiatedException {
    if (numbers == null || numbers.length == 0)
      throw new UninstantiatedException("No numbers to get maximum value");
    double max = numbers[0];
    for (int i = 1; i < numbers.length; i ++){
      double value = numbers[i];
      if (value > max)
        max = value;
    }
    return max;
  }
  
  public static double getMinimum(double[] numbers) throws UninstantiatedException {
    if (numbers == null || numbers.length == 0)
      throw new UninstantiatedException("No numbers to get minimum value");
    double min = numbers[0];
    for (int i = 1; i < numbers.length; i++){
      double value = numbers[i];
      if (value < min)
        min = value;
    }
    return min;
  }
  
  public static double getMedium(double[] numbers) throws UninstantiatedException {
    if (numbers == null || numbers.length == 0)
      throw new UninstantiatedException("No numbers to get medium value");
    // Sorts the caller's array in place, so its order changes after the call. An even length
    // averages the two middle values: {3,1,2,4} sorts to {1,2,3,4} and gives (2+3)/2 = 2.5.
    Arrays.sort(numbers);
    if (numbers.length%2==0) {
      double v1=numbers[numbers.length/2-1];
      double v2=numbers[numbers.length/2];
      return (v1+v2)/2.0;
    } else {
      double v=numbers[numbers.length/2];
      return v;
    }
  }
  
  public static double getAverage(double[] numbers) throws UninstantiatedException {
    if (numbers == null || numbers.length == 0)
      throw new UninstantiatedException("No numbers to get average value");
    double result = 0;
    for (int i = 0; i < numbers.length; i ++){
      double value = numbers[i];
      result += value;
    }
    return result/numbers.length;
  }
  
  public static double getStandardDeviation(double[] numbers) throws UninstantiatedException {
    double avg = getAverage(numbers);
    return getStandardDeviation(numbers, avg);
  }
  
  public static double getStandardDeviation(double[] numbers, double mean) throws UninstantiatedException {
    if (numbers == null || numbers.length == 0)
      throw new UninstantiatedException("No numbers to get standard deviation");
    double sd = 0;
    for (int i = 0; i < numbers.length; i ++){
      double value = numbers[i];
      sd += (value - mean) * (value - mean);
    }
    // Divides by n rather than n-1, which gives the population deviation: {2,4} has mean 3,
    // squared distances 1+1=2, 2/2=1, and root 1.
    sd /= numbers.length;
    return Math.sqrt(sd);
  }
  
  public static double getAverageAppearances(String[] instances, char feature) throws UninstantiatedException {
    // An empty instances array produces an empty appearance array, which getAverage then rejects.
    double[] appearances = getAppearances(instances, feature);
    double avg = getAverage(appearances);
    return avg;
  }
  
  public static double[] getAppearances(String[] instances, char feature) throws UninstantiatedException {
    if (instances == null)
      throw new UninstantiatedException("No instances to find appearances");
    double[] result = new double[instances.length];
    for (int i = 0; i < instances.length; i ++){
      // Each string is trimmed first, so leading and trailing spaces are not counted when the
      // feature is a space.
      result[i] = countAppearances(instances[i].trim(), feature);
    }
    return result;
  }
  
  public static int countAppearances(String s, char c) throws UninstantiatedException {
    if (s == null)
      throw new UninstantiatedException("Null string to count appearances");
    int result = 0;
    char[] charArray = s.toCharArray();
    String stringChar = String.valueOf(c);
    for (int i = 0; i < charArray.length; i ++){
      // Each character is compared as a one-letter string ignoring case, so "Aa-b" with 'a' counts
      // 2.
      if (String.valueOf(charArray[i]).equalsIgnoreCase(stringChar))
        result ++;
    }
    return result;
  }
}
