/*
 * Turns each reduction of an LR parse into a semantic value: java_cup's lr_parser calls
 * CUP$QParser$do_action with a production number, and the matching case reads that rule's
 * right-hand-side symbols from the parse stack by offset from top, builds a value and wraps it in
 * a new Symbol tagged with the left-hand nonterminal id (0 to 16) and the source span. Expressions
 * become nested Cell trees in curried form, where a head cell is applied to one argument at a
 * time. List rules collect raw ArrayLists that later cases fold into comprehension cells or hand
 * to ASG. Colon-delimited strings describe schema constructs and are split again into SchemeInfo,
 * and case 1 ends the parse by calling done_parsing.
 */
package uk.ac.evmerel.dcs.automed.qproc.iql;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Unchecked warnings are suppressed because the parse stack is a raw Stack and list values are raw
 * ArrayLists. Every Symbol value is read as Object and then cast to what its rule is expected to
 * carry, so a value of the wrong kind fails at that cast with a ClassCastException.
 */
@SuppressWarnings({"unchecked"})
class CUP$QParser$actions {

    private final QParser parser;

    CUP$QParser$actions(QParser parser) {
        this.parser = parser;
    }

    // Runs the semantic action for one reduction. Right-hand-side symbols are only read here with
    // elementAt, never popped, and the result Symbol's left and right come from the first and last
    // right-hand symbol. A rule of k symbols keeps its values at offsets top-(k-1) through top, so
    // the offset used for the result's left position shows how long the rule is.
    public final Symbol CUP$QParser$do_action(
            int act_num,
            lr_parser lrParser,
            Stack stack,
            int top)
            throws Exception {
    /* reduce actions */
        Symbol result;
        // act_num selects the production, and the first argument of each new Symbol is the id of
        // the nonterminal being produced. Cases that read fewer values than the rule has symbols
        // are skipping symbols whose values this rule does not need.
        switch (act_num) {
            // One-symbol rule that passes its child's value up unchanged as nonterminal 1, with
            // the child's span.
            case 0: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;
                RESULT = e1;
                result = new java_cup.runtime.Symbol(1, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Start rule of two symbols: the value comes from the lower symbol, and the top symbol
            // only supplies the right end of the span.
            case 1: {
                Object RESULT = null;
                int start_valleft = ((Symbol) stack.elementAt(top - 1)).left;
                int start_valright = ((Symbol) stack.elementAt(top - 1)).right;
                Object start_val = (Object) ((Symbol) stack.elementAt(top - 1)).value;
                RESULT = start_val;
                result = new Symbol(0/*$START*/, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                // done_parsing tells lr_parser to accept and stop. The direct return skips the
                // shared return at the end of the method, though both would hand back the same
                // Symbol.
                lrParser.done_parsing();
                return result;
            }
            // Six-symbol rule (its span starts at top-5). Values are read at top-4, top-2 and
            // top-0, and the symbols between them carry nothing this rule needs.
            case 2: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;
                int e2left = ((Symbol) stack.elementAt(top - 2)).left;
                int e2right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e3left = ((Symbol) stack.elementAt(top - 0)).left;
                int e3right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e3 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Builds (((Let name) e2) e3) by applying a Let head to its three parts one at a
                // time. e1 is cast to String and becomes a leaf holding the bound name, while e2
                // and e3 go in as the trees already built.
                RESULT=new Cell(new Cell(new Cell(new Cell("Let"),new Cell((String) e1)),e2),e3);
                result = new Symbol(1, ((Symbol) stack.elementAt(top - 5)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Same stack layout and the same Let tree as case 2, so two different productions
            // reduce to identical nodes.
            case 3: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;
                int e2left = ((Symbol) stack.elementAt(top - 2)).left;
                int e2right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e3left = ((Symbol) stack.elementAt(top - 0)).left;
                int e3right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e3 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT=new Cell(new Cell(new Cell(new Cell("Let"),new Cell((String) e1)),e2),e3);
                result = new Symbol(1, ((Symbol) stack.elementAt(top - 5)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Three-symbol infix rule: left operand at top-2, operator text at top-1, right
            // operand at top.
            case 4: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;
                int e3left = ((Symbol) stack.elementAt(top - 0)).left;
                int e3right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e3 = (Object) ((Symbol) stack.elementAt(top - 0)).value;
                // Puts the operator text in parentheses so it names the operator as a function.
                // For e2 = "+", op is "(+)" and the tree is ((("(+)") e1) e3), the operator
                // applied to the left operand and then to the right one.
                String op = "(" + ((String) (String) e2) + ")";
                RESULT = new Cell(new Cell(new Cell(op),e1),e3);
                result = new Symbol(1, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Three-symbol rule whose middle value is not read. The head is always the fixed text
            // "(=)" whatever that symbol held, with the same curried layout as case 4.
            case 5: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e3left = ((Symbol) stack.elementAt(top - 0)).left;
                int e3right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e3 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = new Cell(new Cell(new Cell("(=)"),e1),e3);
                result = new Symbol(1, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 6: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 1)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Juxtaposition: e1 applied to e2 as a bare pair cell with no head name, unlike
                // the binary-operator cases, which add a named head cell.
                RESULT=new Cell(e1,e2);
                result = new Symbol(1, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 7: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Builds (("->" e1) e2), with the same two-argument curried shape as cases 4 and
                // 5.
                RESULT = new Cell(new Cell(new Cell("->"),e1),e2);
                result = new Symbol(1, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Cases 8 to 31 all produce nonterminal 2. Here the token text becomes a single named
            // leaf cell.
            case 8: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = new Cell((String) e1);

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 9: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

              String s = (String) e1;            // strip the surrounding quotes

            // Keeps the text strictly between the first and the last single quote, so the token
            // needs at least two quotes. With one quote the end index falls before the start, and
            // with none it is -1; both make substring throw.
            s = s.substring(s.indexOf("'")+1,s.lastIndexOf("'"));

                 // Reads fixed positions: year at 0-3, month at 5-6, day at 8-9, hour at 11-12,
                 // minute at 14-15 and second at 17-18. The characters at 4, 7, 10, 13 and 16 are
                 // skipped as separators whatever they are. A shorter text throws
                 // StringIndexOutOfBoundsException, and non-digits in a field throw
                 // NumberFormatException.
                 int year = new Integer(s.substring(0,4)).intValue();
                 int month = new Integer(s.substring(5,7)).intValue();
                 int date = new Integer(s.substring(8,10)).intValue();
                 int hrs = new Integer(s.substring(11,13)).intValue();
                 int min = new Integer(s.substring(14,16)).intValue();
                 int sec = new Integer(s.substring(17,19)).intValue();

                 // The calendar starts at the current time in the default time zone. set() below
                 // replaces year through second, and MILLISECOND is then cleared to zero.
                 Calendar cal = new GregorianCalendar();

                 // Calendar months count from zero, hence month-1. A GregorianCalendar is lenient
                 // by default, so a field that is out of range rolls over instead of failing:
                 // month 13 becomes index 12, which resolves to January of the next year.
                 cal.set(year,month-1,date, hrs, min, sec);
                 cal.set(Calendar.MILLISECOND, 0);

               RESULT = new Cell(14, cal);

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 10: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // The whole token text must be a decimal integer within long range. Text such as
                // "12.5", or a value above 9223372036854775807, throws NumberFormatException out
                // of do_action.
                RESULT = new Cell(11, new Long((String) e1).longValue());

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 11: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Double parsing accepts forms such as "1e3", which gives 1000.0, and ignores
                // surrounding whitespace. Malformed text throws NumberFormatException.
                RESULT = new Cell(12, new Double((String) e1).doubleValue());

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 12: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Unlike case 9, no quotes are stripped here: the token text is stored exactly as
                // the scanner delivered it, alongside code 13.
                RESULT = new Cell(13, (String) e1);

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 13: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

               // Cases 13 to 16 build the same kind of named leaf as case 8 from the token text.
               // They differ only in which production reduced.
               RESULT = new Cell((String) e1);
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 14: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

               RESULT = new Cell((String) e1);
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 15: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

               RESULT = new Cell((String) e1);
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 16: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;


               RESULT = new Cell((String) e1);
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 17: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // One-string form: the whole token goes to the single-argument SchemeInfo
                // constructor, with none of the splitting that case 18 does.
                RESULT =  new Cell(5, new SchemeInfo((String) e1));

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 18: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;
                int e3left = ((Symbol) stack.elementAt(top - 0)).left;
                int e3right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e3 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Splits a colon-framed name into four parts. Each step takes the text from index
                // 1 up to the next colon, then drops everything before that colon. For
                // ":p:s:m:c:", peer is "p", leaving ":s:m:c:", then schema "s", model "m" and
                // construct "c". An empty slot gives "": for "::s:m:c:" the next colon is at 1, so
                // the peer is substring(1,1).
                String s = (String) e1;   // :peer:schema:model:construct:...
                String peerName = s.substring(1, s.indexOf(":",1));
                s = s.substring(s.indexOf(":",1));
                String schemaName = s.substring(1, s.indexOf(":",1));
                s = (s.substring(s.indexOf(":",1)));
                String modelName = s.substring(1, s.indexOf(":",1));
                s = (s.substring(s.indexOf(":",1)));
                // Needs a fifth colon after the construct part; with fewer colons indexOf returns
                // -1 and substring throws. The strings built by cases 52 to 67 always contain five
                // colons framing four slots, as long as the parts contain no colons themselves.
                String consName = s.substring(1, s.indexOf(":",1));
                String type = (String) e3;

                // e2, the middle symbol, goes in as the fifth constructor argument, and e3, the
                // last one, as the type.
                SchemeInfo si = new SchemeInfo(peerName, schemaName, modelName, consName,(String) e2, type);
                RESULT =  new Cell(5, si);

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Five-symbol rule (span from top-4), with the inner value at top-3 and an ArrayList
            // at top-1.
            case 19: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object iStep = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object transformers = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                Cell n = (Cell)iStep;
                ArrayList list=(ArrayList)transformers;
                // Folds from the last element to the first, so the first element ends up
                // outermost. For list [a, b] around x, j=1 gives ((LComp b) x), then j=0 gives
                // ((LComp a) ((LComp b) x)). An empty list leaves the inner value unchanged.
                for( int j=list.size()-1;j>=0;j--){
                    n= new Cell(new Cell(new Cell("LComp"),list.get(j)),n);
                }
                result_out = n;
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 4)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 20: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object iStep = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object iStep2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // Same layout and the same LComp fold as case 19, reached from a different
                // production.
                Cell n = (Cell) iStep;
                ArrayList list=(ArrayList)iStep2;
                for( int j=list.size()-1;j>=0;j--){
                    n= new Cell(new Cell(new Cell("LComp"),list.get(j)),n);
                }
                result_out = n;
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 4)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 21: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object iStep = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int schList_valueleft = ((Symbol) stack.elementAt(top - 1)).left;
                int schList_valueright = ((Symbol) stack.elementAt(top - 1)).right;
                Object schList_value = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                Cell n = (Cell) iStep;
                ArrayList list = (ArrayList) schList_value;
                // Same last-to-first fold as case 19 but with an SComp head, so the first list
                // element is again the outermost wrapper.
                for (int j = list.size() - 1; j >= 0; j--) {
                    n = new Cell(new Cell(new Cell("SComp"), list.get(j)), n);
                }

                RESULT = n;

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 4)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 22: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object iStep = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int bindList_value_inleft = ((Symbol) stack.elementAt(top - 1)).left;
                int bindList_value_inright = ((Symbol) stack.elementAt(top - 1)).right;
                Object bindList_value_in = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                Cell n = (Cell) iStep;
                ArrayList blist = (ArrayList) bindList_value_in;
                // Same fold with a BComp head. The list must hold at least zero elements and be an
                // ArrayList; anything else fails at the cast.
                for( int i = blist.size() - 1; i >= 0; i--){
                    n= new Cell(new Cell(new Cell("BComp"),blist.get(i)),n);
                }
                result_out = n;
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 4)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            // Two-symbol rules that read no values. Cases 23 and 24 both give the root of
            // ASG.emptyList(), case 25 that of ASG.emptySet() and case 26 that of ASG.emptyBag().
            case 23: {
                Object result_out = null;
                result_out = ASG.emptyList().root();
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 24: {
                Object result_out = null;
                result_out = ASG.emptyList().root();
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 25: {
                Object result_out = null;
                result_out = ASG.emptySet().root();
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 26: {
                Object result_out = null;
                result_out = ASG.emptyBag().root();
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 27: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object list_in = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // Three-symbol rule around a middle ArrayList. ASG.toASGList receives it as
                // collected, and the root of the resulting structure becomes the value.
                ArrayList in = (ArrayList) list_in;

                result_out = ASG.toASGList(in).root();
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 28: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object schList_value_in = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                ArrayList in = (ArrayList) schList_value_in;


                // Same three-symbol layout as case 27, but the middle list is turned into a tuple
                // through ASG.toASGTuple.
                result_out = ASG.toASGTuple(in).root();
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 29: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object bindList_value_in = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // The middle value is passed up as it is, with no ASG conversion, unlike cases 27
                // and 28.
                result_out = bindList_value_in;

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 30: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 1)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;


               // Three-symbol rule whose first symbol's value is not read. The second and third
               // values are paired under the integer code 2.
               result_out = new Cell(2, e1, e2);

                result = new Symbol(2, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 31: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object var = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // A lone name becomes a leaf cell, just as in case 8.
                result_out = new Cell((String)var);
                result = new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            // Left-recursive list rule producing nonterminal 3. It appends to the ArrayList
            // already held by the left symbol and reuses that same object, so no list is copied
            // per element. Example: [a] followed by ", b" becomes [a, b].
            case 32: {
                Object list_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object list_in = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                ((ArrayList) list_in).add(e2);
                list_out = list_in;
                 result = new Symbol(3, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, list_out);
                break;
            }
            case 33: {
                Object list_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Base case of the case 32 list: a new one-element ArrayList, so any list reaching
                // case 32 has at least one item.
                ArrayList alist = new ArrayList();
                alist.add(e1);
                list_out = alist;

                        result = new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, list_out);
                break;
            }
            case 34: {
                Object out_sch = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int schList_in_valleft = ((Symbol) stack.elementAt(top - 0)).left;
                int schList_in_valright = ((Symbol) stack.elementAt(top - 0)).right;
                Object schList_in_val = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                ((ArrayList) schList_in_val).add(0,e1);
                out_sch = schList_in_val;
                result = new Symbol(4, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, out_sch);
                break;

            }
            case 35: {
                Object out_sch = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;


                // Base case of the case 34 list: a new one-element list that later reductions
                // prepend to.
                ArrayList alist = new ArrayList();
                alist.add(e1);
                out_sch = alist;
                result = new Symbol(4, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, out_sch);
                break;


            }
            case 36: {
                Object iStep_value_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Nonterminal 5 takes either a value passed up unchanged (this case) or a Gen cell
                // (case 37).
                iStep_value_out = e1;
                result = new Symbol(5, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, iStep_value_out);
                break;

            }
            case 37: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Builds (("Gen" e1) e2) from the outer two of three symbols, with the middle
                // symbol's value not read.
                RESULT=new Cell(new Cell(new Cell("Gen"),e1),e2);

                result = new Symbol(5, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 38: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // String concatenation turns e1 into text with toString, or "null" for a null
                // value. For e1 = "x" the result is "<<x>>", a plain String rather than a Cell.
                RESULT = "<<" +  e1  + ">>";
                result = new Symbol(7, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 39: {
                Object result_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Starts nonterminal 8 with a single value passed up unchanged.
                result_out = e1;
                result = new Symbol(8, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, result_out);
                break;
            }
            case 40: {
                Object bList_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object bList_value_in = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 // Joins with commas into one String rather than a list: "a" and then "b" give
                 // "a,b", and a further "c" gives "a,b,c".
                 bList_out = bList_value_in + "," + e2;
                result = new Symbol(8, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, bList_out);
                break;

            }
            case 41: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 // Cases 41 to 48 and 51 each pass one value up unchanged as nonterminal 9. They
                 // differ only in the production that matched.
                 tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 42: {
                Object list_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 list_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, list_out);
                break;
            }
            case 43: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 44: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 45: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;
                tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 46: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 47: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;

            }
            case 48: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                  tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 49: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object tuple_in = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                // Joins with a colon: "p" and "q" give "p:q", and repeated reductions extend it to
                // "p:q:r". Case 50 does the same for another production.
                tuple_out = tuple_in + ":" + e2;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 50: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object tuple_in = (Object) ((Symbol) stack.elementAt(top - 2)).value;
                int e2left = ((Symbol) stack.elementAt(top - 0)).left;
                int e2right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                tuple_out = tuple_in + ":" + e2;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            case 51: {
                Object tuple_out = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 tuple_out = e1;
                result = new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, tuple_out);
                break;
            }
            // Nine-symbol rule (span from top-8) with values at top-7, top-5, top-3 and top-1,
            // giving the peer, schema, model and construct slots in that order.
            case 52: {
                Object constructName_out = null;
                int e0left = ((Symbol) stack.elementAt(top - 7)).left;
                int e0right = ((Symbol) stack.elementAt(top - 7)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 7)).value;
                int e1left = ((Symbol) stack.elementAt(top - 5)).left;
                int e1right = ((Symbol) stack.elementAt(top - 5)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 5)).value;
                int e2left = ((Symbol) stack.elementAt(top - 3)).left;
                int e2right = ((Symbol) stack.elementAt(top - 3)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int e3left = ((Symbol) stack.elementAt(top - 1)).left;
                int e3right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e3 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                 // Example: "p", "s", "m" and "c" give ":p:s:m:c:", the five-colon form that case
                 // 18 splits back into its four parts.
                 constructName_out = ":" + (String) (e0) + ":" + (String) (e1) + ":" + (String) (e2) + ":" + (String) (e3) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 8)).left, ((Symbol) stack.elementAt(top - 0)).right, constructName_out);
                break;
            }
            // Cases 53 to 67 keep the same five-colon frame but leave one or more slots empty by
            // placing two colons side by side. The stack offsets shift with the shorter rules, but
            // every result still has exactly four slots.
            case 53: {
                Object constructName_out = null;
                int e0left = ((Symbol) stack.elementAt(top - 6)).left;
                int e0right = ((Symbol) stack.elementAt(top - 6)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 6)).value;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;
                int e2left = ((Symbol) stack.elementAt(top - 2)).left;
                int e2right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 2)).value;

                // Construct slot empty: "p", "s" and "m" give ":p:s:m::".
                constructName_out = ":" + (String) (e0) + ":" + (String) (e1) + ":" + (String) (e2) + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 7)).left, ((Symbol) stack.elementAt(top - 0)).right, constructName_out);
                break;
            }
            case 54: {
                Object RESULT = null;
                int e0left = ((Symbol) stack.elementAt(top - 6)).left;
                int e0right = ((Symbol) stack.elementAt(top - 6)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 6)).value;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                 // Model slot empty: "p", "s" and "c" give ":p:s::c:".
                 RESULT = ":" + (String) (e0) + ":" + (String) (e1) + ":" + ":" + (String) (e2) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 7)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 55: {
                Object RESULT = null;
                int e0left = ((Symbol) stack.elementAt(top - 6)).left;
                int e0right = ((Symbol) stack.elementAt(top - 6)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 6)).value;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // Schema slot empty: "p", "m" and "c" give ":p::m:c:".
                RESULT = ":" + (String) (e0) + ":" + ":" + (String) (e1) + ":" + (String) (e2) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 7)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 56: {
                Object RESULT = null;
                int e0left = ((Symbol) stack.elementAt(top - 5)).left;
                int e0right = ((Symbol) stack.elementAt(top - 5)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 5)).value;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // Peer slot empty, so the string opens with two colons: "s", "m" and "c" give
                // "::s:m:c:".
                RESULT = "::" + (String) (e0) + ":" + (String) (e1) + ":" + (String) (e2) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 7)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 57: {
                Object RESULT = null;
                int e0left = ((Symbol) stack.elementAt(top - 5)).left;
                int e0right = ((Symbol) stack.elementAt(top - 5)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 5)).value;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 3)).value;

                 // Only peer and schema filled: "p" and "s" give ":p:s:::".
                 RESULT = ":" + (String) (e0) + ":" + (String) (e1) + ":" + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 6)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 58: {
                Object RESULT = null;
                int e0left = ((Symbol) stack.elementAt(top - 5)).left;
                int e0right = ((Symbol) stack.elementAt(top - 5)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 5)).value;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;

                // Peer and model filled: "p" and "m" give ":p::m::".
                RESULT = ":" + (String) (e0) + ":" + ":" + (String) (e1) + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 6)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 59: {
                Object RESULT = null;
                int e0left = ((Symbol) stack.elementAt(top - 5)).left;
                int e0right = ((Symbol) stack.elementAt(top - 5)).right;
                Object e0 = (Object) ((Symbol) stack.elementAt(top - 5)).value;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                 // Peer and construct filled: "p" and "c" give ":p:::c:".
                 RESULT = ":" + (String) (e0) + ":" + ":" + ":" + (String) (e1) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 6)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 60: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;
                int e2left = ((Symbol) stack.elementAt(top - 2)).left;
                int e2right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 2)).value;

                 // Schema and model filled: "s" and "m" give "::s:m::".
                 RESULT = "::" + (String) (e1) + ":" + (String) (e2) + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 6)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;

            }
            case 61: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // Schema and construct filled: "s" and "c" give "::s::c:".
                RESULT = "::" + (String) (e1) + ":" + ":" + (String) (e2) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 6)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 62: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 3)).value;
                int e2left = ((Symbol) stack.elementAt(top - 1)).left;
                int e2right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e2 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                 // Model and construct filled: "m" and "c" give ":::m:c:".
                 RESULT = ":::" + (String) (e1) + ":" + (String) (e2) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 6)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 63: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 4)).left;
                int e1right = ((Symbol) stack.elementAt(top - 4)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 4)).value;

                // Only the peer slot filled: "p" gives ":p::::".
                RESULT = ":" + (String) (e1) + ":" + ":" + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 5)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 64: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 3)).left;
                int e1right = ((Symbol) stack.elementAt(top - 3)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 3)).value;

                 // Only the schema slot filled: "s" gives "::s:::".
                 RESULT = "::" + (String) (e1) + ":" + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 5)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 65: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 2)).left;
                int e1right = ((Symbol) stack.elementAt(top - 2)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 2)).value;

                // Only the model slot filled: "m" gives ":::m::".
                RESULT = ":::" + (String) (e1) + ":" + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 5)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 66: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                // Only the construct slot filled: "c" gives "::::c:".
                RESULT = "::::" + (String) (e1) + ":";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 5)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 67: {
                Object RESULT = null;
                // All four slots empty. Appending "" adds nothing, so the value is ":::::", and
                // case 18 would split it into four empty names.
                RESULT = ":::::" + "";
                result = new Symbol(10, ((Symbol) stack.elementAt(top - 4)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 68: {
                Object RESULT = null;
                // Empty rule: nothing is consumed, and the symbol currently on top of the stack
                // supplies only the position. The value is the empty string.
                RESULT = "";
                result = new Symbol(11, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 69: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                    // Two-symbol form of nonterminal 11, which keeps only the second symbol's
                    // value.
                    RESULT = e1;
                result = new Symbol(11, ((Symbol) stack.elementAt(top - 1)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;

            }
            case 70: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 // Cases 70 to 73 pass one value up unchanged as nonterminals 12, 13, 14 and 15
                 // respectively.
                 RESULT = e1;
                result = new Symbol(12, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;

            }
            case 71: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                   RESULT = e1;
                result = new Symbol(13, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 72: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = e1;
                result = new Symbol(14, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 73: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;

                 RESULT = e1;
                result = new Symbol(15, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            // Case 74 has no body of its own and falls through into case 75, so both productions
            // yield nonterminal 16 with the value passed up.
            case 74:

            case 75: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 0)).left;
                int e1right = ((Symbol) stack.elementAt(top - 0)).right;
                Object e1 = (Object) ((Symbol) stack.elementAt(top - 0)).value;
                 RESULT = e1;
                result = new Symbol(16, ((Symbol) stack.elementAt(top - 0)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 76: {
                Object RESULT = null;
                int e1left = ((Symbol) stack.elementAt(top - 1)).left;
                int e1right = ((Symbol) stack.elementAt(top - 1)).right;
                Object e = (Object) ((Symbol) stack.elementAt(top - 1)).value;

                new StringBuffer();
                // Wraps the middle value in parentheses to make an operator name as nonterminal 6.
                // For e = "+" the result is "(+)"; e must be a String or the cast throws.
                String s = "(" + (String) (e) + ")";
                RESULT = s;

                result = new Symbol(6, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }
            case 77: {
                Object RESULT = null;
                new StringBuffer();
                // Fixed name "(=)" for a three-symbol rule, the same text that case 5 uses as its
                // head.
                String s = "(=)";
                RESULT = s;

                result = new Symbol(6, ((Symbol) stack.elementAt(top - 2)).left, ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                break;
            }

            // Reached only for an act_num outside 0 to 77. The plain Exception passes out of
            // do_action to the caller.
            default:
                throw new Exception(
                        "Invalid action number found in internal parse table");

        }
        // Every case except case 1 ends here, returning the Symbol that replaces the reduced
        // right-hand side.
        return result;
    }

}
