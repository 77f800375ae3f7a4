package nl.lorvitro.oscseq;

/**
 * Global settings state: set when the preferences dialog changes a value.
 */
final class Settings
{
    static boolean changed = false;
}
