package nl.lorvitro.oscseq;

/**
 * The base for edit steps; apply reports what changed in its EditResult. New commands start
 * not mergeable and undoable.
 */
abstract class Command
{
	boolean mergeable;
	boolean undoable;

	Command()
	{
		mergeable = false;
		undoable = true;	
	}

	// functions to be implemented
	// by subclasses
	abstract EditResult apply(final Session content, final int eventListPosition, final double cursorPosition);
}
