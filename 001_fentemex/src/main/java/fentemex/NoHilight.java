/*
 * Highlighter that leaves text unchanged, using a plain newline and a two-space indent.
 */
package fentemex;

class NoHilight implements Highlighter {
  public String hilight( String word ) {
    return word;
  }

  public String endl() {
    return "\n";
  }
  public String indent() {
    return "  ";
  }

  public String variable( String var ) {
    return var;
  }
}
