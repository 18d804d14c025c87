package tonga.util.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Breaks a boolean expression given as a string to words and checks the truth
 * value of the expression with respect to the set of true keywords.
 *
 * The expression is scanned from left to right and checked for validity as it
 * is composed of atomic words, and logical expressions based on &&, ||, !, (
 * and ).
 *
 * Note: The object orientation of this design is for the sake of readability
 * and easier coding. The speed of execution should be adequate.
 */
public class KeywordFilter {

    /**
     * Logical operations, parentheses and the end-of-expression marker.
     */
    private enum Operations {

        /**
         * EMPTY stands both for an empty operator stack and for the end-of-input marker pushed by
         * check().
         */
        OR, AND, NOT, OPEN, CLOSE, EMPTY
    };
    private enum Functions {

        /**
         * REDUCE_THEN_PUSH applies the equal-precedence operator on top first, which makes && and
         * || left-associative. REDUCE_AND_RETRY applies a higher-precedence top and decides again
         * against the new top.
         */
        PUSH, REDUCE_THEN_PUSH, POP_OPEN, REDUCE_AND_RETRY, ERROR, DONE
    };
    /**
     * The stack of remaining logical operations.
     */
    private Stack<Operation> operatorStack = new Stack<Operation>();
    /**
     * The stack of remaining operands.
     */
    private Stack<Operand> operandStack = new Stack<Operand>();
    /**
     * Nodes in input order; check() evaluates them with the two stacks above.
     */
    private ArrayList<Node> list = new ArrayList<Node>();

    private KeywordFilter() {
    }

    /**
     * Constructor goes through the keyword string, extracts logical literals,
     * sets their evaluation according to the keywords that are given as a
     * parameter. And finally constructs a queue of Node objects. Later the
     * queue is evaluated with respect to the set of true and false expressions.
     *
     * @param expression Expression given as string.
     * @param keywords List of keywords used.
     */
    public KeywordFilter(String expression, String[] keywords) {
        this();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < expression.length(); i++) {
            // Every character other than the five operator characters becomes part of a keyword,
            // spaces included, so "a && b" yields the operand "a " and that matches no keyword
            // "a".
            switch (expression.charAt(i)) {
                case '(':
                    addOperandToList(token, keywords);
                    list.add(new Operation('('));
                    break;
                case ')':
                    addOperandToList(token, keywords);
                    list.add(new Operation(')'));
                    break;
                case '&':
                    addOperandToList(token, keywords);
                    // A single & or | is accepted as the doubled form, so "a&b" and "a&&b" give
                    // the same list. The length test keeps charAt in bounds at the end of the
                    // string.
                    if (expression.length() > i + 1 && expression.charAt(i + 1) == '&') {
                        i++;
                    }
                    list.add(new Operation('&'));
                    break;
                case '|':
                    addOperandToList(token, keywords);
                    if (expression.length() > i + 1 && expression.charAt(i + 1) == '|') {
                        i++;
                    }
                    list.add(new Operation('|'));
                    break;
                case '!':
                    addOperandToList(token, keywords);
                    list.add(new Operation('!'));
                    break;
                default:
                    token.append(expression.charAt(i));
            }
        }
        // Flushes a keyword that runs to the end of the expression.
        addOperandToList(token, keywords);
    }

    /**
     * Each keyword becomes a constant as soon as it ends; matching is exact and case-sensitive,
     * and a null keywords array makes every operand false.
     */
    private void addOperandToList(StringBuilder token, String[] keywords) {
        // Adjacent operators leave the buffer empty, so no empty operand is added between them.
        if (token.length() > 0) {
            if (keywords != null) {
                List<String> str = Arrays.asList(keywords);
                String s = token.toString();
                if (str.contains(s)) {
                    list.add(new Operand(true));
                } else {
                    list.add(new Operand(false));
                }
            } else {
                list.add(new Operand(false));
            }
            token.delete(0, token.length());
        }
    }

    /**
     * Process the node list as follows: It starts from the first node. If it is
     * operand, it is pushed into operand stack. If node is an operation (& | )
     * called operation, then 1) if operation is '&' '|' '!' '(' it is simply
     * pushed into operation stack, 2) if it is ')', and ')' matches with '(' at
     * top of stack, then '(' is popped. 3) However if the operation is ')' and
     * it does not match top of stack ('(' and is expected at the beginning of a
     * subexpression) or the operation is new and top operation has higher order
     * of precedence, then it operates operation at the top of stack with the
     * operands from the operand stack and pushes the result in the operand
     * stack. 4) Again removes the top of the operations stack and push the
     * simpler operation into the stack. In the case it becomes '(' it skips
     * pulling operand from operand stack, but in other cases it keeps pulling
     * from the operand stack. 5) Keep doing 3) and 4) until no operation is
     * left.
     * @return truth value of the expression
     * @throws Exception if the expression is malformed
     */
    public boolean check() throws Exception {
        // Example: "a|b&!c" with keywords {"a"} gives true, false, false; !c becomes true, b&&true
        // becomes false, then a||false becomes true.
        boolean result = false;

        Node node;
        Iterator<Node> iter = list.iterator();
        // push every known value.
        while (iter.hasNext()) {
            node = iter.next();
            if (Operand.class.isInstance(node)) {
                operandStack.push((Operand) node);
            } else {
                determineAndDo((Operation) node);
            }
        }
        //Evaluate the rest of the operands and remaining operations.
        determineAndDo(new Operation());

        //check that all produces a single value
        if (operandStack.size() != 1) {
            // this means that there is no correct formation of set of keywords.
            throw new Exception("Illegal keyword pattern!");
        } else {
            // there should be one value
            result = operandStack.pop().getValue();
        }
        return result;
    }

    /**
     * Decide what to do with operation.
     *
     * @param operation
     * @throws Exception
     */
    private void determineAndDo(Operation operation) throws Exception {
        // Precedence is NOT over AND over OR, and '(' shields everything pushed after it until its
        // ')'.
        Operations top;
        Functions result = null;

        //Get logical operation priority.
        //Number representation would reduce the number of case statements.
        if (!operatorStack.empty()) {
            top = operatorStack.peek().getValue();
        } else {
            top = Operations.EMPTY;
        }

        //check for syntax errors
        switch (operation.getValue()) {
            // At the end of input every remaining operator is applied; a '(' still on the stack is
            // unmatched and is an error.
            case EMPTY:
                switch (top) {
                    case EMPTY:
                        result = Functions.DONE;
                        break;
                    case AND:
                    case OR:
                    case NOT:
                        result = Functions.REDUCE_AND_RETRY;
                        break;
                    case OPEN:
                        result = Functions.ERROR;
                        break;
                }
                break;
            case OPEN:
                result = Functions.PUSH;
                break;
            // A ')' applies operators down to the matching '(' and drops it; with no '(' left it
            // is an error.
            case CLOSE:
                switch (top) {
                    case EMPTY:
                        result = Functions.ERROR;
                        break;
                    case AND:
                    case OR:
                    case NOT:
                        result = Functions.REDUCE_AND_RETRY;
                        break;
                    case OPEN:
                        result = Functions.POP_OPEN;
                        break;
                }
                break;
            // NOT is a prefix operator, so it is pushed over any operator or '(' (also over another
            // NOT, whose operand has not come yet).
            case NOT:
                switch (top) {
                    case EMPTY:
                    case OPEN:
                    case OR:
                    case AND:
                    case NOT:
                        result = Functions.PUSH;
                        break;
                }
                break;
            // AND binds tighter than OR, so it is pushed over OR, but a NOT on top is applied
            // first.
            case AND:
                switch (top) {
                    case EMPTY:
                    case OPEN:
                    case OR:
                        result = Functions.PUSH;
                        break;
                    case AND:
                        result = Functions.REDUCE_THEN_PUSH;
                        break;
                    case NOT:
                        result = Functions.REDUCE_AND_RETRY;
                        break;
                }
                break;
            // OR has the lowest precedence; any AND or NOT above it is applied first.
            case OR:
                switch (top) {
                    case EMPTY:
                    case OPEN:
                        result = Functions.PUSH;
                        break;
                    case OR:
                        result = Functions.REDUCE_THEN_PUSH;
                        break;
                    case AND:
                    case NOT:
                        result = Functions.REDUCE_AND_RETRY;
                        break;
                }
                break;
        }
        switch (result) {
            case PUSH:
                operatorStack.push(operation);
                break;
            case REDUCE_THEN_PUSH:
                doOperation();
                operatorStack.push(operation);
                break;
            case POP_OPEN:
                // remove '('
                operatorStack.pop();
                break;
            case REDUCE_AND_RETRY:
                doOperation();
                // Repeats until the top allows PUSH, POP_OPEN, DONE or ERROR; each step removes
                // one operator, so the depth is bounded by the operator stack size.
                determineAndDo(operation);
                break;
            case ERROR:
                throw new Exception("Illegal keyword pattern!");
            case DONE:
                break;
        }
    }

    /**
     * It pops top of the stack and pulls necessary values from the operand
     * stack. Then does the operation and put the result in the operand stack.
     */
    private void doOperation() {
        // Both operands are popped before combining, so && and || evaluate both sides; operand
        // order does not matter for either.
        Operation operation = operatorStack.pop();
        switch (operation.getValue()) {
            case AND: {
                Operand operand1 = operandStack.pop();
                Operand operand2 = operandStack.pop();
                operandStack.push(new Operand(operand1.getValue() && operand2.getValue()));
                break;
            }
            case OR: {
                Operand operand1 = operandStack.pop();
                Operand operand2 = operandStack.pop();
                operandStack.push(new Operand(operand1.getValue() || operand2.getValue()));
                break;
            }
            case NOT: {
                Operand operand1 = operandStack.pop();
                operandStack.push(new Operand(!operand1.getValue()));
                break;
            }
        }
    }

    /*
     * Enable queue with polymorphism
     */
    private class Operand implements Node {

        private boolean value;

        private Operand(boolean value) {
            this.value = value;
        }

        private boolean getValue() {
            return value;
        }
    }

    private class Operation implements Node {

        private Operations value;

        /**
         * This class only passes the five characters handled here.
         */
        private Operation(char ch) {
            switch (ch) {
                case '(':
                    value = Operations.OPEN;
                    break;
                case ')':
                    value = Operations.CLOSE;
                    break;
                case '&':
                    value = Operations.AND;
                    break;
                case '|':
                    value = Operations.OR;
                    break;
                case '!':
                    value = Operations.NOT;
                    break;
                default:
                    value = null;
            }
        }

        private Operation() {
            value = Operations.EMPTY;
        }

        private Operations getValue() {
            return value;
        }
    }

    /**
     * Marker type that lets operands and operations share one list.
     */
    interface Node {
    }
}
