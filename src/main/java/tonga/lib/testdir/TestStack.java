package tonga.lib.testdir;

import java.util.Stack;

/**
*	The arguments of the "test" operation in postfix order, the last operator on top.
*	Precedence, highest first: unary file and string tests, binary comparisons, "!", "-a", "-o".
*	Parentheses group and are dropped.
*/
public class TestStack extends Stack
{
	public TestStack( String[] argv )
	{
		Stack ops = new Stack();
		// An operator is taken as one only where its kind can stand; elsewhere it is an operand.
		boolean operand = true;

		for ( int i = 0; i < argv.length; i++ )
		{
			String tok = argv[ i ];
			if ( operand && tok.equals( "(" ) )
			{
				ops.push( tok );
			} else if ( !operand && tok.equals( ")" ) )
			{
				while ( !ops.empty() && !ops.peek().equals( "(" ) )
				{
					push( new TestNode( (String) ops.pop() ) );
				}
				if ( !ops.empty() )
				{
					ops.pop();
				}
			} else if ( operand && ( precedence( tok ) == NOT || precedence( tok ) == UNARY ) )
			{
				ops.push( tok );
			} else if ( !operand && precedence( tok ) > 0 && precedence( tok ) != NOT && precedence( tok ) != UNARY )
			{
				while ( !ops.empty() && precedence( (String) ops.peek() ) >= precedence( tok ) )
				{
					push( new TestNode( (String) ops.pop() ) );
				}
				ops.push( tok );
				operand = true;
			} else
			{
				push( new TestNode( tok ) );
				operand = false;
			}
		}
		while ( !ops.empty() )
		{
			String op = (String) ops.pop();
			if ( !op.equals( "(" ) )
			{
				push( new TestNode( op ) );
			}
		}
	}

	private static int precedence( String op )
	{
		if ( op.equals( "-o" ) )
		{
			return 1;
		} else if ( op.equals( "-a" ) )
		{
			return 2;
		} else if ( op.equals( "!" ) )
		{
			return NOT;
		} else if ( op.equals( "=" ) || op.equals( "!=" ) || op.equals( "-eq" ) || op.equals( "-ne" ) ||
					op.equals( "-gt" ) || op.equals( "-lt" ) || op.equals( "-ge" ) || op.equals( "-le" ) )
		{
			return 4;
		} else if ( op.equals( "-z" ) || op.equals( "-n" ) || op.equals( "-r" ) || op.equals( "-w" ) ||
					op.equals( "-x" ) || op.equals( "-f" ) || op.equals( "-d" ) || op.equals( "-s" ) )
		{
			return UNARY;
		}
		// "(" and operands
		return 0;
	}

	private static final int NOT = 3;
	private static final int UNARY = 5;
}
