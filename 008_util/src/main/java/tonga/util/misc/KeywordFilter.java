/*
 * Evaluates a boolean expression over words, where a word is true when it exactly matches an entry
 * of the keyword array and `!`, `&` or `&&`, `|` or `||` and parentheses combine them. The
 * constructor tokenizes the expression once into a list of operand and operation nodes. check()
 * then walks that list with two stacks in shunting-yard style. determineAndDo picks an action from
 * the incoming operation and the operator on top of the stack, and doOperation applies one
 * operator to the operand stack.
 */
package tonga.util.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class KeywordFilter {
	/**
	 * Pending operators, filled and drained only while check() runs.
	 */
	private Stack<Operation> operators = new Stack<Operation>();
	private Stack<Operand> operands = new Stack<Operand>();
	/**
	 * The tokenized expression in source order, built only by the constructor.
	 */
	private ArrayList<Node> list = new ArrayList<Node>();
	
	interface Node {}
	
	private KeywordFilter() {
	}
	
	/**
	 * Every character other than the five symbols, spaces included, is appended to the current
	 * word, so "a | b" yields the words "a " and " b". Each symbol first flushes the pending word.
	 */
	public KeywordFilter(final String expression, final String[] keywords) {
		this();
		StringBuilder token = new StringBuilder();
		char ch;
		for (int i = 0; i < expression.length(); i++) {
			ch = expression.charAt(i);
			switch (ch) {
			case '!':
				addOperandToList(token, keywords);				
				list.add(new Operation(ch));
				break;
			case '&':
				addOperandToList(token, keywords);
				// A doubled operator is consumed as one by skipping its second character, so
				// "a&&b" and "a&b" give the same nodes.
				if (expression.length() > i + 1 && expression.charAt(i + 1) == '&') {
					i++;
				}
				list.add(new Operation(ch));
				break;
			case '(':
				addOperandToList(token, keywords);
				list.add(new Operation(ch));
				break;
			case ')':
				addOperandToList(token, keywords);
				list.add(new Operation(ch));
				break;
			case '|':
				addOperandToList(token, keywords);
				if (expression.length() > i + 1 && expression.charAt(i + 1) == '|') {
					i++;
				}
				list.add(new Operation(ch));
				break;
			default:
				token.append(expression.charAt(i));
			}
		}
		// Flushes the trailing word, such as the b in "a|b".
		addOperandToList(token, keywords);
	}
	
	/**
	 * Matching uses String.equals, so it is exact and case-sensitive. A null keyword array makes
	 * every word false. The token is cleared so the next word starts empty.
	 */
	private void addOperandToList(final StringBuilder token, final String[] keywords) {
		if (token.length() > 0) {
			if (keywords != null) {
				List<String> keywordList = Arrays.asList(keywords);
				String str = token.toString();
				if (keywordList.contains(str)) {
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
	 * Example: "a|b&c" with keywords {"a"} gives the operands true, false, false. The end marker
	 * reduces b&c to false, then a|false to true. Throws unless exactly one operand is left, or
	 * when the parentheses don't balance.
	 */
	public boolean check() throws Exception {
		Node node;
		boolean result = false;
		Iterator<Node> iter = list.iterator();			
		while(iter.hasNext()) {
			node = iter.next();
			if (Operand.class.isInstance(node)) {
				operands.push((Operand) node);
			} else {
				determineAndDo((Operation) node);
			}
		}
	
		// trigger the calculation by sending empty Operation to FSM
		determineAndDo(new Operation());
		
		// Adjacent operands with no operator between them end here: "(a)(b)" leaves two operands
		// and throws.
		if (operands.size() != 1) {
			throw new Exception("Illegal keyword pattern!");
		}
		result = operands.pop().getValue();
		
		return result;
	}

	/**
	 * Compares the incoming operation with the operator on top of the stack. A tighter or equal
	 * operator on top is reduced first, so equal binary operators group from the left. An
	 * incoming NOT is always pushed, since its operand has not been read yet.
	 */
	private void determineAndDo(final Operation operation) throws Exception {
		Operations top;
		Functions result = null;
		
		// An empty operator stack is treated as EMPTY, so the start of the expression uses the
		// same table rows as an open parenthesis.
		if (!operators.empty()) {
			top = operators.peek().getValue();
		} else {
			top = Operations.EMPTY;
		}		
		
		switch(operation.getValue()) {
		case OR:
			switch(top) {
			case EMPTY:
			case OPEN:
				result = Functions.PUSH;
				break;
			case OR:
				result = Functions.REDUCE_AND_PUSH;
				break;
			// NOT and AND bind tighter than OR. For "a&b|c", the incoming OR first reduces a&b and
			// then retries against the new top.
			case NOT:
			case AND:
				result = Functions.REDUCE_THEN_RETRY;
				break;
			}
			break;
		case AND:
			switch(top) {
			case EMPTY:
			case OPEN:
			case OR:
				result = Functions.PUSH;
				break;
			case AND:
				result = Functions.REDUCE_AND_PUSH;
				break;
			case NOT:
				result = Functions.REDUCE_THEN_RETRY;
				break;
			}
			break;
		case OPEN:
			result = Functions.PUSH;
			break;
		case CLOSE:
			switch(top) {
			case EMPTY:
				result = Functions.ERROR;
				break;
			// The matching pair is dropped; a CLOSE operation is never pushed.
			case OPEN:
				result = Functions.POP_OPEN;
				break;
			case OR:
			case AND:
			case NOT:
				result = Functions.REDUCE_THEN_RETRY;
				break;
			}
			break;
		case NOT:
			switch(top) {
			case EMPTY:
			case OPEN:
			case OR:
			case AND:
				result = Functions.PUSH;
				break;
			case NOT:
				result = Functions.PUSH;
				break;
			}
			break;
		case EMPTY:
			switch(top) {
			case EMPTY:
				result = Functions.DONE;
				break;
			case OPEN:
				// An unmatched open parenthesis survives to the end marker and is rejected here.
				result = Functions.ERROR;
				break;
			case OR:
			case AND:
			case NOT:
				result = Functions.REDUCE_THEN_RETRY;
				break;
			}
			break;
		}

		switch(result) {
		case PUSH:
			operators.push(operation);
			break;
		case REDUCE_AND_PUSH:
			doOperation();
			operators.push(operation);
			break;
		case REDUCE_THEN_RETRY:
			doOperation();
			// Retries recurse once per reduced operator, so the depth is bounded by the operator
			// stack size.
			determineAndDo(operation);
			break;
		case POP_OPEN:
			operators.pop();
			break;
		case ERROR:
			throw new Exception("Illegal keyword pattern!");
		case DONE:
			break;
		}
	}

	/**
	 * NOT pops one operand and the binary operators pop two. Their order doesn't matter, since ||
	 * and && are commutative. Input such as "a|" runs the operand stack short, and Stack.pop
	 * throws EmptyStackException instead of the check() message.
	 */
	private void doOperation() {
		Operation operation = operators.pop();
		Operand operand1,operand2;
		switch(operation.getValue()) {
		case NOT:
			operand1 = operands.pop();
			operands.push(new Operand(!operand1.getValue()));
			break;
		case OR:
			operand1 = operands.pop();
			operand2 = operands.pop();
			operands.push(new Operand(operand1.getValue() || operand2.getValue()));
			break;
		case AND:
			operand1 = operands.pop();
			operand2 = operands.pop();
			operands.push(new Operand(operand1.getValue() && operand2.getValue()));
			break;
		}
	}

	private enum Functions {
		PUSH,
		REDUCE_AND_PUSH,
		POP_OPEN,
		REDUCE_THEN_RETRY,
		ERROR,
		DONE
	}
	
	/**
	 * EMPTY serves both as the end marker passed by check() and as the top of an empty operator
	 * stack.
	 */
	private enum Operations {
		OR,
		AND,
		NOT,
		OPEN,
		CLOSE,
		EMPTY,
	}
	
	private class Operand implements Node {
		private boolean value;
		
		private Operand(final boolean value) {
			this.value = value;
		}
		
		private boolean getValue() {
			return value;
		}
	}
	
	private class Operation implements Node {
		private Operations value;
		
		private Operation(final char ch) {
			switch(ch) {
			case '!':
				value = Operations.NOT;
				break;
			case '&':
				value = Operations.AND;
				break;
			case '(':
				value = Operations.OPEN;
				break;
			case ')':
				value = Operations.CLOSE;
				break;
			case '|':
				value = Operations.OR;
				break;
			default:
				// Not reached from the constructor, which builds Operation(char) only for the five
				// handled symbols.
				this.value = null;
			}
		}

		private Operation() {
			this.value = Operations.EMPTY;
		}
		
		private Operations getValue() {
			return value;
		}
	}
}
