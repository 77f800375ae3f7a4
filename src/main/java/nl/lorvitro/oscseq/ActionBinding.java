/*
 * Pairs an editor action with how it is triggered: either a key stroke plus a menu location, with
 * optional separator flags, or a KeyBinding. Each constructor fills only its own fields, so the
 * rest keep their defaults of null or zero.
 */
package nl.lorvitro.oscseq;

import javax.swing.KeyStroke;

final class ActionBinding
{
  enum ActionType {
    
    NOACTION,
    TOGGLEPLAY, BACK, RECORD, TOGGLELOOP,
    LEFT, UP, RIGHT, DOWN, PAGEUP, PAGEDOWN, HOME, END,
    SELLEFT, SELUP, SELRIGHT, SELDOWN, SELPAGEUP, SELPAGEDOWN, SELHOME, SELEND, SELALL, ZOOMTOSEL, ZOOMIN, ZOOMOUT,
    CUT, COPY, PASTE,
    CLEAR, DELETE, INSERT,
    DISCARDVALUEBOX, SUBMITVALUEBOX, DISCARDGROUPBOX, SUBMITGROUPBOX, DISCARDINFOCONTROLBOX, SUBMITINFOCONTROLBOX,
    OPENVALUEBOX, UP_FROMVALUEBOX, DOWN_FROMVALUEBOX, LEFTVALUEBOX, RIGHTVALUEBOX, PREVVALUEBOX, NEXTVALUEBOX,
    MOVETRACKLEFT, MOVETRACKRIGHT, 
    COLLAPSE, NEWTRACK, DUPLICATETRACKS, DELETETRACKS,
    TEMPOUP, TEMPODOWN, OCTAVEDOWN, OCTAVEUP, EVENTVALUEUP, EVENTVALUEDOWN, EVENTVALUEUP2, EVENTVALUEDOWN2,
    INTERPOLATE, REDUCEDATA, QUANTIZE, QUANTIZEOFFS, REMOVEOFFS,
    SAVEASMIDI,
    SAVEFILE, SAVEFILEAS, NEWFILE, OPENFILE, LOOPTOSEL,
    PRINTCONTENTS,
    UNDO, REDO,
    SETCOLOR,
    OPENCONNECTIONS, OPENPREFERENCES, OPENTRACKSETTINGS, OPENHELP, QUIT,
    DOPLAY, DOSTOP, TOGGLEDISPLAYMODE, CLEARTRACK
  }

  /**
   * NOACTION is the initial value here, before any constructor assigns a type.
   */
  ActionType type = ActionType.NOACTION;
  KeyBinding keyBinding = null;
  KeyStroke keyStroke = null;
  String menuLocation = null;
  /**
   * Separator flags stay 0 unless the four-argument constructor is used.
   */
  int separator = 0;
  
  ActionBinding(ActionType _type, KeyStroke _keyStroke, String _menuLocation)
  {
    type = _type;
    keyStroke = _keyStroke;
    menuLocation = _menuLocation;
  }

  ActionBinding(ActionType _type, KeyStroke _keyStroke, String _menuLocation, int _separatorFlags)
  {
    type = _type;
    keyStroke = _keyStroke;
    menuLocation = _menuLocation;
    separator = _separatorFlags;
  }
  
  /**
   * Bindings built here have no key stroke or menu location; both remain null.
   */
  ActionBinding(ActionType _type, KeyBinding _keyBinding)
  {
    type = _type;
    keyBinding = _keyBinding;
  }

}
