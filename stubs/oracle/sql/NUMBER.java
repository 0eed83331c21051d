/*
 * Stand-in for the driver's NUMBER type, holding an integer value: SubscriptionHandle keeps its
 * handle in one and reads it back with intValue.
 */
package oracle.sql;

public class NUMBER
{
  private int value;

  public NUMBER(int newValue)
  {
    value = newValue;
  }

  public int intValue()
  {
    return value;
  }
}
