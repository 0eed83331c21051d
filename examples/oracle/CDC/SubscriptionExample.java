/*
 * Example caller of SubscriptionHandle, doing the part of a caller inside the database server:
 * for each description it creates a subscription on the given change set and prints its handle.
 * On an SQLException it prints the message and exits with status 1.
 *
 *   SubscriptionExample <change set> <description>...
 */
package oracle.CDC;

import java.sql.SQLException;

public class SubscriptionExample
{
  public static void main(String[] args)
  {
    try
    {
      for (int i = 1; i < args.length; i++)
      {
        SubscriptionHandle subscription = new SubscriptionHandle(args[0], args[i]);

        subscription.createSubscriptionHandle();
        System.out.println(subscription.getHandle().intValue() + " " + args[i]);
      }
    }
    catch (SQLException e)
    {
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }
}
