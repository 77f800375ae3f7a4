package nl.lorvitro.oscseq;

/**
 * The base for edit steps; apply reports what changed in its EditResult. New commands start
 * unmodified and enabled.
 */
abstract class Command
{
	boolean modified;
	boolean enabled;

	Command()
	{
		modified = false;
		enabled = true;	
	}

	// functions to be implemented
	// by subclasses
	abstract EditResult apply(final Session content, final int eventListPosition, final double cursorPosition);
}
