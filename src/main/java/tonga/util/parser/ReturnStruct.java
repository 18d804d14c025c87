package tonga.util.parser;

/**
 * An item delivered by DataSuplier and the separator that ended it.
 */
class ReturnStruct {
  String item;
  char separator;

  ReturnStruct(StringBuffer _item, char _separator) {
    item = _item.toString();
    separator = _separator;
  }
}
