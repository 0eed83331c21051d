/*
 * The SQLException raised by the change-data-capture classes. Its error code is the error number
 * and its message reads "ORA-<number>: <text>", where the text of 31415 names the change set that
 * was passed as the argument.
 */
package oracle.CDC;

import java.sql.SQLException;

class CDCException extends SQLException
{
  /*----------------------------------------------------------------- 
   | Constructor method for an error without an argument.
   -----------------------------------------------------------------*/
  protected CDCException(int number)
  {
    this(number, null);
  }


  /*----------------------------------------------------------------- 
   | Constructor method for an error whose text names the argument.
   -----------------------------------------------------------------*/
  protected CDCException(int number, String argument)
  {
    super("ORA-" + number + ": " + text(number, argument), null, number);
  }


  /*-----------------------------------------------------------------
   | This method returns the text of an error number.
   -----------------------------------------------------------------*/
  private static String text(int number, String argument)
  {
    switch (number)
    {
      case 31415:
        return "change set " + argument + " does not exist";
      case 31425:
        return "subscription handle has not been allocated";
      case 31449:
        return "no change set name was given";
      case 31457:
        return "description is longer than 30 characters";
      case 31458:
        return "subscription handle could not be allocated";
      default:
        return "change data capture error";
    }
  }
}
