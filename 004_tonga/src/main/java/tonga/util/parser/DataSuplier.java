package tonga.util.parser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import tonga.util.logger.Logger;

class DataSuplier {

    public static final char POUND_SIGN =      '#';
    public static final char SLASH =           '/';
    public static final char BACK_SLASH =      '\\';
    public static final char DOUBLE_QUOTE =    '\"';
    public static final char SINGLE_QUOTE =    '\'';
    public static final char BACK_QUOTE   =    '`';
    public static final char SPACE =           ' ';
    public static final char TAB   =           '\t';
    public static final char SEMICOLUMN =      ';';
    public static final char EQUAL =           '=';
    public static final char LINE_FD =         '\n';
    public static final char EOT =             '\u0004';
    public static final char OPEN_BRACKET =    '[';
    public static final char CLOSE_BRACKET =   ']';
    public static final char OR =              '|';
    public static final char AND =             '&';
    public static final char DOLLAR =          '$';
    public static final char OPEN_CRV_BRACKET ='{';
    public static final char CLOSE_CRV_BRACKET='}';
    public static final char RIGHT_DIRECT =    '>';
    public static final char LEFT_DIRECT =     '<';
    public static final char UNDERSCORE =      '_';
    public static final char ASTERISK =        '*';
    public static final char DOT  =            '.';
    public static final char QUESTION_MARK =   '?';
    public static final char AMPERSANT =       '&';
    public static final char AT =               '@';

    public static final int BUFFER_SIZE = 256;


    private String fileName = null;
    private Vector data = null;
    private int currLineCounter = -1;
    private StringBuffer currLine = null;
    private int currLinePosCounter = -1;

    private StringBuffer lastDeliveredItem = null;

    private boolean deliverComments = false;

    private Vector listeners = null;

    private AnalyzeStatus aStat = null;

    public DataSuplier(String _fileName, Vector vec, boolean tongaBhv)
            throws EOFException {
        fileName = _fileName;
        data = vec;
        this.aStat = new AnalyzeStatus();
        initCharEventListeners( tongaBhv );
        loadNextLine();
    }

    public DataSuplier(String _filename, boolean tongaBhv) throws FileNotFoundException, EOFException {
        this( new BufferedReader(new FileReader(_filename)), tongaBhv );
        fileName = _filename;
    }

    public DataSuplier(File _dataFile,boolean tongaBhv) throws FileNotFoundException, EOFException {
        this( new BufferedReader(new FileReader(_dataFile)), tongaBhv );
        fileName = _dataFile.getName();
    }

    public DataSuplier(File _dataFile, String _enc, boolean tongaBhv )
        throws FileNotFoundException, EOFException,
            java.io.UnsupportedEncodingException {
        this(new BufferedReader(
                 new InputStreamReader(
                        new FileInputStream(_dataFile), _enc )), tongaBhv);
        fileName = _dataFile.getName();
    }

    public DataSuplier(BufferedReader bis, boolean tongaBhv) throws EOFException {
        data = new Vector();
        try {
            String str = null;
            while( (str = bis.readLine()) != null ) {
                data.add( new StringBuffer( str ) );
            }
        } catch( Exception ioe ) {
            Logger.reportException( ioe );
        } finally {
            try {
                bis.close();
            } catch( Exception e ) {
                Logger.reportException( e );
            }
        }
        this.aStat = new AnalyzeStatus();
        initCharEventListeners( tongaBhv );
        loadNextLine();
    }

    public ReturnStruct getNextItem(char refSymb, boolean stopAtSepar) throws EOFException {
        lastDeliveredItem = new StringBuffer();

        aStat.mainSeparator = refSymb;

        aStat.tempPosition = currLinePosCounter;
        aStat.checkAllSep = stopAtSepar;

        CharEventListener chEL = null;
        ReturnStatus rs = null;
       while (true) {
           // check if we have a line to process --------------------------------
           if (currLine == null) {
               if (lastDeliveredItem.length() != 0) {
                   return new ReturnStruct( lastDeliveredItem, EOT );
               } else {
                   throw new EOFException("No more lines");
               }
           }

           if (aStat.tempPosition >= currLine.length()) {
               if ( !aStat.inDoubleQuotes && !aStat.inSingleQuotes && !aStat.inBackQuotes ) {
                   loadNextLine();
                   return new ReturnStruct( lastDeliveredItem, LINE_FD);
               } else {
                  // Read next line because line feeds have to be processed. A quoted value keeps
                  // its line break; a back-quoted command line does not.
                  if ( !aStat.inBackQuotes ) {
                      lastDeliveredItem.append( LINE_FD );
                  }
                  loadNextLine();
                  aStat.tempPosition = currLinePosCounter ;
                  continue;
              }
          }

           char ch = currLine.charAt( aStat.tempPosition );

          // Scanning for symbols which have to be processed ...---------------
          rs = new ReturnStatus();
          for( int count =0; count <listeners.size() && rs.checkNext && !rs.loadNextLine; count++ ) {
              chEL = (CharEventListener) listeners.get( count );
              rs = chEL.checkForChar( ch, aStat );
              if( rs.readyForDelivery ) {
                  currLinePosCounter = aStat.tempPosition + 1;
                  if( currLinePosCounter > currLine.length() ) {
                      loadNextLine();
                  }
                  return new ReturnStruct( lastDeliveredItem, rs.separator );
              }
          } // for
          if( rs.loadNextLine ) {
              loadNextLine();
              if ( currLine != null ) {
                  aStat.tempPosition = 0;
                  continue;
              } else {
                  return new ReturnStruct( lastDeliveredItem, EOT );
              }
          }
          aStat.tempPosition++;
       } // while
    }

    // Number (from 1) of the line being read
    public int getLineNumber() {
        return currLineCounter + 1;
    }

    class ReturnStatus {

        boolean readyForDelivery = false;
        boolean checkNext = true;
        boolean loadNextLine = false;
        char    separator = Character.MIN_VALUE;

        public ReturnStatus() {

        }

        public ReturnStatus( boolean ready, boolean next, boolean line, char sep ) {
            this.readyForDelivery = ready;
            this.checkNext = next;
            this.loadNextLine = line;
            this.separator = sep;
        }

        public ReturnStatus( boolean ready, boolean next, boolean line) {
            this.readyForDelivery = ready;
            this.checkNext = next;
            this.loadNextLine = line;
        }


    }

    interface CharEventListener {
        ReturnStatus checkForChar( char ch, AnalyzeStatus strAnFlags );
    }


    class AnalyzeStatus {
        boolean inDoubleQuotes = false;
        boolean inSingleQuotes = false;
        boolean inBackQuotes = false;
        boolean inEscape = false;
        char mainSeparator = Character.MIN_VALUE;
        char[] separators = new char[] {';', ' '};

        boolean checkAllSep = true;
        int tempPosition = -1;
    }

    private void initCharEventListeners( boolean tongaBhv ) {
        listeners = new Vector();

        // Checks for comment character --------------------------------
        CharEventListener  chEL = new CharEventListener() {
                    public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                        if( ch == POUND_SIGN && !aStat.inDoubleQuotes && !aStat.inSingleQuotes && !aStat.inBackQuotes &&
                                (aStat.tempPosition == 0 || lastDeliveredItem.length() == 0
                                 || currLine.charAt(aStat.tempPosition - 1) == SPACE || currLine.charAt(aStat.tempPosition - 1) == TAB) ) {
                            if( deliverComments ) {
                                lastDeliveredItem = new StringBuffer( currLine.toString() );
                                return new ReturnStatus(true, false, false, LINE_FD);
                            } else if( currLine.substring(0, aStat.tempPosition).trim().length() != 0 ) {
                                // A comment after a statement ends the item and the line
                                aStat.tempPosition = currLine.length() - 1;
                                return new ReturnStatus(true, false, false, LINE_FD);
                            } else {
                                return new ReturnStatus(false, false, true );
                            }
                        }
                        return new ReturnStatus();
                    }
                };
        listeners.add( chEL );

        // Checks for whites paces in front ----------------------------
        chEL = new CharEventListener() {
            public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                if( (ch == SPACE || ch == TAB) && lastDeliveredItem.length() == 0) {
                    aStat.inEscape = false;
                    return new ReturnStatus(false, false, false);
                }
                if( (ch == SPACE || ch == TAB) && aStat.inEscape && aStat.tempPosition == 0) {
                    char myCh = Character.MIN_VALUE;
                    boolean delChInBuff = false;
                    // Delete whitespaces from end of buffer ...
                    while( lastDeliveredItem.length()>0 &&
                           ((myCh = lastDeliveredItem.charAt(lastDeliveredItem.length()-1)) == SPACE
                            || myCh == TAB) ) {
                        lastDeliveredItem.deleteCharAt(lastDeliveredItem.length()-1);
                        delChInBuff = true;
                    }
                      // Count whitespaces...
                    while( currLine.length() > aStat.tempPosition &&
                           ((myCh = currLine.charAt( aStat.tempPosition) ) == SPACE
                            || myCh == TAB) ) {
                        aStat.tempPosition++;
                    }

                    if( aStat.tempPosition != 0
                            && lastDeliveredItem.charAt(lastDeliveredItem.length()-1) != SPACE  || delChInBuff) {
                        lastDeliveredItem.append(SPACE);
                    }
                    aStat.tempPosition--;
                    aStat.inEscape = false;
                    return new ReturnStatus(false, false, false);
                } else {
                    // Skip a run of whitespaces outside of quotes
                    if( (ch == SPACE || ch == TAB) && !aStat.inEscape && !aStat.inDoubleQuotes && !aStat.inSingleQuotes) {
                        int pos;
                        char myCh;
                        for( pos = aStat.tempPosition + 1; currLine.length() > pos &&
                               ((myCh = currLine.charAt(pos)) == SPACE || myCh == TAB); pos++ ) {
                            ;
                        }
                        aStat.tempPosition = pos - 1;
                    }
                    return new ReturnStatus();
                }
            }
        };
        listeners.add( chEL );

        // Checks for escape characters ---------------------------------
        chEL = new CharEventListener() {
            public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                    if (ch == '\\' && aStat.tempPosition+1 == currLine.length()) { //escape character
                        aStat.inEscape = true;
                        return new ReturnStatus(false, false, true);
                    } else if (aStat.inEscape) {
                        lastDeliveredItem.append(ch);
                        aStat.inEscape = false;
                        return new ReturnStatus(false, false, false);
                    } else if (ch == '\\' && !aStat.inSingleQuotes) {
                        lastDeliveredItem.append(ch);
                        aStat.inEscape = true;
                        return new ReturnStatus(false, false, false);
                    } else {
                        return new ReturnStatus();
                    }
            }
        };
        listeners.add( chEL );

        if( !tongaBhv ) {
            chEL = new CharEventListener() {
                        public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                  // separate new character
                            if (ch == aStat.mainSeparator && !aStat.inDoubleQuotes &&
                                !aStat.inSingleQuotes && !aStat.inBackQuotes) {
                                  // return separator
                                return new ReturnStatus(true, false, false, ch);
                              }

                           // break up if ch is in the set of separators
                            if ( aStat.checkAllSep && !aStat.inDoubleQuotes &&
                                !aStat.inSingleQuotes && !aStat.inBackQuotes) {


                                if( ch == SPACE || ch == TAB ) { // Erase whites spaces
                                    char myCh = Character.MIN_VALUE;
                                    while( currLine.length() > ++aStat.tempPosition &&
                                           ((myCh = currLine.charAt(aStat.tempPosition)) == SPACE || myCh == TAB )) {
                                        ;
                                    }
                                    if( currLine.length() == aStat.tempPosition ) {
                                        return new ReturnStatus( true, false, false, LINE_FD );
                                    }

                                    for( int i=0; i<aStat.separators.length; i++ ) {
                                            if( myCh == aStat.separators[i] ) {
                                                return new ReturnStatus( true, false, false, myCh );
                                            } // if
                                    } // for
                                    aStat.tempPosition--;
                                    return new ReturnStatus(true, false, false, ch);
                                } else {
                                    for( int i=0; i<aStat.separators.length; i++ ) {
                                        if( ch == aStat.separators[i] ) {
                                            return new ReturnStatus( true, false, false, ch );
                                        } // if
                                    } // for
                                }
                            } // if
                  return new ReturnStatus();
                        }
                };
            } else {
                chEL = new CharEventListener() {
                            public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                    // separate new character
                                if (ch == aStat.mainSeparator && !aStat.inDoubleQuotes &&
                                    !aStat.inSingleQuotes && !aStat.inBackQuotes) {
                                      // return separator
                                    return new ReturnStatus(true, false, false, ch);
                                  }

                               // break up if ch is in the set of separators
                                if ( aStat.checkAllSep && !aStat.inDoubleQuotes &&
                                    !aStat.inSingleQuotes && !aStat.inBackQuotes) {


                                    if( ch == SPACE || ch == TAB ) { // Erase whites spaces
                                        char myCh = Character.MIN_VALUE;
                                        while( currLine.length() > ++aStat.tempPosition &&
                                               ((myCh = currLine.charAt(aStat.tempPosition)) == SPACE || myCh == TAB )) {
                                            ;
                                        }
                                        if( currLine.length() == aStat.tempPosition ) {
                                            return new ReturnStatus( true, false, false, LINE_FD );
                                        }

                                        for( int i=0; i<aStat.separators.length; i++ ) {
                                                if( myCh == aStat.separators[i] && aStat.separators[i] != ';') {
                                                    return new ReturnStatus( true, false, false, myCh );
                                                }
                                        } // for
                                        aStat.tempPosition--;
                                        return new ReturnStatus(true, false, false, ch);
                                    } else {
                                        for( int i=0; i<aStat.separators.length; i++ ) {
                                            if( ch == aStat.separators[i] && aStat.separators[i] != ';') {
                                                return new ReturnStatus( true, false, false, ch );
                                            }
                                        } // for
                                    } // if
                                } // if
                      return new ReturnStatus();
                            }
                    };
            } // else
         listeners.add( chEL );

        // Checks for single quotes ---------------------------------
        chEL = new CharEventListener() {
                    public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                        if (ch == SINGLE_QUOTE) {
                            lastDeliveredItem.append(ch);
                            if (!aStat.inDoubleQuotes) {
                                if (aStat.inSingleQuotes) {
                                    aStat.inSingleQuotes = false;
                                } else {
                                    aStat.inSingleQuotes = true;
                                }
                            }

                            return new ReturnStatus(false, false, false);
                        } else {
                            return new ReturnStatus();
                        }
                    }
                };
         listeners.add( chEL );

        // Checks for double quotes ---------------------------------
        chEL = new CharEventListener() {
                    public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                        if (ch == DOUBLE_QUOTE) {
                            lastDeliveredItem.append(ch);
                            if (!aStat.inSingleQuotes && !aStat.inBackQuotes) {
                                if (aStat.inDoubleQuotes) {
                                    aStat.inDoubleQuotes = false;
                                } else {
                                    aStat.inDoubleQuotes = true;
                                }
                            }

                            return new ReturnStatus(false, false, false);
                        } else {
                            return new ReturnStatus();
                        }
                    }
                };
         listeners.add( chEL );


        // Checks for back quotes ---------------------------------
        chEL = new CharEventListener() {
                    public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                        if (ch == BACK_QUOTE) {
                            lastDeliveredItem.append(ch);
                            if (!aStat.inSingleQuotes ) {
                                if (aStat.inBackQuotes) {
                                    aStat.inBackQuotes = false;
                                } else {
                                    aStat.inBackQuotes = true;
                                }
                            }

                            return new ReturnStatus(false, false, false);
                        } else {
                            return new ReturnStatus();
                        }
                    }
                };
         listeners.add( chEL );
         // Last checker appends every remaining character
         chEL = new CharEventListener() {
                    public ReturnStatus checkForChar(char ch, AnalyzeStatus aStat ) {
                        lastDeliveredItem.append( ch );
                        return new ReturnStatus();
                    }
                };
         listeners.add( chEL );
    }



    private void loadNextLine() throws EOFException {

        currLineCounter++;
        if( data.size() > currLineCounter) {
            currLine = (StringBuffer) data.get( currLineCounter );
        } else {
            currLine = null;
        }
        currLinePosCounter = 0;

    }

    ///////////////////////////////////////////////////////
    //	find char ch in char array starting at start,
    //  searching up to (but not including) end
    private int findChar(char[] charArr, char ch, int start, int end) {
        for (int cnt = start; cnt < charArr.length; cnt++) {
            if (charArr[cnt] == ch && cnt < end)
                return cnt;
        }

        return -1;
    }



}
