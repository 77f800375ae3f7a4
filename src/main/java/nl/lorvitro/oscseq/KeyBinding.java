/*
 * Holds one key code, modifier mask and key location; matches is true only when all three are
 * exactly equal, so the same key pressed with an extra modifier does not match.
 */
package nl.lorvitro.oscseq;

// simple container for triggering unique keys from central key event listener
final class KeyBinding {

	private int keyCode;
	private int modifiers;
	private int keyLocation;
	
	KeyBinding (int keyCode, int modifiers, int keyLocation) {
		this.keyCode = keyCode;
		this.modifiers = modifiers;
		this.keyLocation = keyLocation;
	}
	
	final boolean matches (int keyCode, int modifiers, int keyLocation) {
		if (keyCode != this.keyCode) {
			return false;
		}
		
		if (modifiers != this.modifiers) {
			return false;
		}
		
		if (keyLocation != this.keyLocation) {
			return false;
		}
		
		return true;
	}
}
