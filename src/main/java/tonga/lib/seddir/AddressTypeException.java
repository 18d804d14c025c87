package tonga.lib.seddir;

/**
 * Thrown when an address is asked for a value of another address type.
 */
class AddressTypeException extends Exception
{
  AddressTypeException(String s)
  {
    super(s);
  }
}
