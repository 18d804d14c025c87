package tonga.lib.testdir;

/**
*	One argument of the "test" operation: an operand or an operator.
*/
public class TestNode
{
	public TestNode( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	private String value = null;
}
