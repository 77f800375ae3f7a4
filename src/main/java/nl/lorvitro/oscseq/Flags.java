package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

/**
 * The main window's view state and renderer. displayBounds uses the layout of content.selection: [0]
 * first visible track, [1] top beat, [2] end track (exclusive), [3] bottom beat. One grid row of
 * rowHeight pixels is one Main.stepScale. The change flags are set by the editing code and read,
 * then cleared, by needsRepaint and paint.
 */
final class Flags
{
	static double[] displayBounds = { 0, 0, 1, 16 };

	// change flags
	static boolean redrawNeeded, stateChanged, contentChanged, titleGroupsChanged, selectionChanged,
			positionMoved, cursorDirty, contentReplaced, modified, layoutDirty, scrollDirty,
			horizontalRedraw, verticalRedraw;

	static boolean overviewMode = false;
	static boolean drawEventText = true;
	static final Object renderLock = new Object();

	/**
	 * Off-screen image of the panel's size; each event is drawn in the colour indexColor gives its
	 * position in content.events, everything else stays black.
	 */
	static BufferedImage hitMap = new BufferedImage(AppConstants.windowWidth, AppConstants.windowHeight, BufferedImage.TYPE_INT_RGB);
	static Event draggedEvent = null;

	/** Top of the grid: below the info bar and one title row per address level. */
	static int gridTop = AppConstants.infoBarHeight + AppConstants.lineHeight;
	/** The highest y a loop end marker may be drawn at. */
	static int loopEndMinY = gridTop;

	private static boolean imagesLoaded = false;
	private static int playheadY = -1;
	private static long lastPacketsSent = 0;
	private static final double ACTIVE_SECONDS = 0.2;

	// GEOMETRY

	static int trackWidth(Track track)
	{
		return track.collapsed ? AppConstants.collapsedTrackWidth : AppConstants.trackWidth;
	}

	/** The width of all tracks from position first on. */
	static int measureTracks(Session content, int first)
	{
		int width = 0;
		for (Track track : content.tracks)
			if (track.position >= first) width += trackWidth(track);
		return width;
	}

	/** The x of a track's column when the view starts at track first. */
	static int getTrackLeft(Session content, int position, int first)
	{
		int left = AppConstants.gridLeft;
		for (Track track : content.tracks) {
			if (track.position >= first && track.position < position) left += trackWidth(track);
			else if (track.position < first && track.position >= position) left -= trackWidth(track);
		}
		return left;
	}

	/** The number of grid rows the panel shows. */
	static double getGridHeight()
	{
		int height = Main.window != null && Main.window.getHeight() > 0 ? Main.window.getHeight() : AppConstants.windowHeight;
		return (height - gridTop) / (double) AppConstants.rowHeight;
	}

	static int beatToY(double beat)
	{
		return gridTop + (int) Math.round((beat - displayBounds[1]) / Main.stepScale * AppConstants.rowHeight);
	}

	static double yToBeat(int y)
	{
		return displayBounds[1] + (y - gridTop) / (double) AppConstants.rowHeight * Main.stepScale;
	}

	/**
	 * The grid cell under (x, y): the track position (clamped to the tracks) and the beat snapped
	 * down to the step.
	 */
	static double[] snapPoint(Session content, double[] bounds, double step, int x, int y)
	{
		int position = (int) bounds[0];
		int left = AppConstants.gridLeft;
		for (Track track : content.tracks) {
			if (track.position < bounds[0]) continue;
			position = track.position;
			left += trackWidth(track);
			if (x < left) break;
		}
		double beat = bounds[1] + (y - gridTop) / (double) AppConstants.rowHeight * step;
		return new double[] { position, Math.floor(beat / step + 1e-9) * step };
	}

	// HIT MAP

	private static Color indexColor(int index)
	{
		return new Color(index + 1);
	}

	/** The index in content.events that a hit map colour stands for; negative for none. */
	static int indexForColor(Color color)
	{
		return (color.getRGB() & 0xFFFFFF) - 1;
	}

	// STATE

	/**
	 * Grid size as a fraction of a whole note, the form Controller.parseGridSize reads back: step
	 * 1.0 is "1/4", 0.25 is "1/16", 8.0 is "2/1".
	 */
	static String gridSizeText()
	{
		double whole = Main.stepScale / 4;
		if (whole >= 1) return Math.round(whole) + "/1";
		return "1/" + Math.round(1 / whole);
	}

	static boolean needsRepaint()
	{
		return redrawNeeded || stateChanged || contentChanged || titleGroupsChanged || selectionChanged
				|| positionMoved || cursorDirty || contentReplaced || modified || layoutDirty || scrollDirty
				|| horizontalRedraw || verticalRedraw;
	}

	private static void clearFlags()
	{
		redrawNeeded = stateChanged = contentChanged = titleGroupsChanged = selectionChanged = positionMoved
				= cursorDirty = contentReplaced = modified = layoutDirty = scrollDirty = horizontalRedraw
				= verticalRedraw = false;
	}

	/** Per tick: keeps gridTop on the title rows and the view as tall as the panel. */
	static void advance(Session content)
	{
		Vector<Vector<TitleGroup>> levels = SequenceEditor2.titleGroupLevels;
		int top = AppConstants.infoBarHeight + AppConstants.lineHeight * Math.max(1, levels == null ? 0 : levels.size());
		if (top != gridTop) {
			gridTop = loopEndMinY = top;
			layoutDirty = true;
		}
		double bottom = displayBounds[1] + getGridHeight() * Main.stepScale;
		if (bottom != displayBounds[3]) {
			displayBounds[3] = bottom;
			verticalRedraw = true;
		}
		// Activity lights go out by themselves, so they ask for a repaint while lit.
		if (System.currentTimeMillis() - lastPacketsSent < ACTIVE_SECONDS * 2000 || hasRecentInput()) redrawNeeded = true;
	}

	/** Repaints when the value box caret or cursor moved. */
	static void updateCaret()
	{
		if (cursorDirty) redrawNeeded = true;
	}

	/** Moves the playhead and, while playing, pages the view so the playhead stays visible. */
	static void updatePlayhead()
	{
		double beat = Timing.currentBeat();
		if (Timing.playing && (beat < displayBounds[1] || beat >= displayBounds[3])) {
			double height = displayBounds[3] - displayBounds[1];
			displayBounds[1] = Math.floor(beat / Main.stepScale) * Main.stepScale;
			displayBounds[3] = displayBounds[1] + height;
			scrollDirty = true;
			if (Main.window != null) Main.window.updateScrollBar();
		}
		int y = beatToY(beat);
		if (y != playheadY) {
			playheadY = y;
			positionMoved = true;
		}
	}

	/** Keeps the view's end track on the panel width after a resize or track change. */
	static void updateViewport(Session content)
	{
		int width = Main.window != null && Main.window.getWidth() > 0 ? Main.window.getWidth() : AppConstants.windowWidth;
		int left = AppConstants.gridLeft;
		displayBounds[2] = displayBounds[0];
		for (Track track : content.tracks) {
			if (track.position < displayBounds[0]) continue;
			displayBounds[2] = track.position + 1;
			left += trackWidth(track);
			if (left > width) break;
		}
		displayBounds[3] = displayBounds[1] + getGridHeight() * Main.stepScale;
		layoutDirty = true;
	}

	/** Scrolls the view so the selection is in it. */
	static void updateSelectionView(Session content)
	{
		if (content.selection == null) return;
		showBeat(content.selection[1]);
		selectionChanged = true;
	}

	/** Scrolls the view so the cursor event is in it. */
	static void updateCursorView(Session content)
	{
		if (content.cursorEvent == null) return;
		showBeat(content.cursorEvent.beat);
		cursorDirty = true;
	}

	private static void showBeat(double beat)
	{
		double height = displayBounds[3] - displayBounds[1];
		if (beat < displayBounds[1] || beat >= displayBounds[3]) {
			displayBounds[1] = Math.floor(beat / Main.stepScale) * Main.stepScale;
			displayBounds[3] = displayBounds[1] + height;
			scrollDirty = true;
		}
	}

	/** New events or colours: tints their images and redraws. */
	static void markContentChanged(Session content)
	{
		SequenceEditor2.cacheEventImages(content);
		contentChanged = true;
	}

	/** Content that needs a full redraw was deployed. */
	static void commitContent(Session content)
	{
		SequenceEditor2.cacheEventImages(content);
		updateViewport(content);
		redrawNeeded = true;
	}

	/** Asks for one repaint after a batch of changes, e.g. a received packet. */
	static void flushRedraw()
	{
		redrawNeeded = true;
	}

	/** Drops a drag in progress, whose event may be gone. */
	static void resetSelection()
	{
		draggedEvent = null;
		selectionChanged = true;
	}

	static void refresh()
	{
		redrawNeeded = true;
	}

	static void onPacketsSent()
	{
		lastPacketsSent = System.currentTimeMillis();
	}

	static void shutdown()
	{
		draggedEvent = null;
		clearFlags();
	}

	private static boolean hasRecentInput()
	{
		if (SequenceEditor2.titleGroupLevels == null) return false;
		for (Vector<TitleGroup> level : SequenceEditor2.titleGroupLevels)
			for (TitleGroup group : level)
				if (group != null && group.hasRecentInput(System.currentTimeMillis(), ACTIVE_SECONDS)) return true;
		return false;
	}

	private static boolean canSend(Session content)
	{
		for (OscDevice device : content.devices)
			if ((device.manual || device.found) && device.address != null && device.port != 0 && device.sendTo && device.pingValid)
				return true;
		return false;
	}

	// PAINTING

	static void paint(Graphics g)
	{
		// Sizes are read from the images, so the first paint waits until they have loaded.
		if (!imagesLoaded) {
			try {
				AppUtils.mediaTracker.waitForAll();
			} catch (InterruptedException e) {
				AppUtils.reportError("Loading images interrupted");
			}
			imagesLoaded = true;
		}
		synchronized (renderLock) {
			Session content = SequenceEditor2.getContent();
			int width = Main.window.getWidth();
			int height = Main.window.getHeight();
			if (hitMap.getWidth() != width || hitMap.getHeight() != height)
				hitMap = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
			Graphics hits = hitMap.getGraphics();
			hits.setColor(Color.black);
			hits.fillRect(0, 0, width, height);

			g.setColor(AppConstants.whiteColor);
			g.fillRect(0, 0, width, height);
			paintInfoBar(g, content, width, height);
			// The title groups follow a horizontal scroll of the view.
			if (titleGroupsChanged || contentChanged) SequenceEditor2.buildTitleGroups(content, displayBounds);
			paintTitles(g, content);
			paintIndex(g, content, height);
			paintGrid(g, hits, content, width, height);
			hits.dispose();
			clearFlags();
		}
	}

	private static void paintInfoBar(Graphics g, Session content, int width, int height)
	{
		g.setColor(AppConstants.lightGrayBg);
		g.fillRect(0, 0, width, AppConstants.infoBarHeight);
		for (ScreenControl button : Controller.transportButtons)
			button.draw(g, width, height, width, height);
		g.setFont(AppConstants.boldCaptionFont);
		for (int i = 0; i < 4; i++) {
			Rectangle box = Window.infoControlBounds(content, i);
			g.setColor(AppConstants.borderGray);
			g.drawRect(box.x, box.y - 1, box.width, box.height + 4);
			g.setColor(AppConstants.darkGray);
			g.drawString(Window.infoControlText(content, i), box.x + AppConstants.infoControlPadding, box.y + box.height + 1);
		}
		boolean output = System.currentTimeMillis() - lastPacketsSent < ACTIVE_SECONDS * 1000;
		boolean connected = canSend(content);
		Image in = hasRecentInput() ? AppConstants.inputOnActiveImage : AppConstants.inputOnImage;
		Image out = output ? (connected ? AppConstants.outputOnActiveImage : AppConstants.outputOnActiveNoConnectionImage)
				: (connected ? AppConstants.outputOnImage : AppConstants.outputOnNoConnectionImage);
		int left = width - 4 - AppConstants.inputOnImage.getWidth(null);
		// The frame rate is counted and shown while playing.
		Main.window.playing = Timing.playing;
		if (Timing.playing) {
			g.setColor(AppConstants.lightTextGray);
			g.drawString(Main.window.currentFps() + " fps", left - 50, 20);
		}
		g.drawImage(in, left, 2, Main.window);
		g.drawImage(out, left, 13, Main.window);
	}

	private static void paintTitles(Graphics g, Session content)
	{
		Image add = SelectionEditor.hasUnknownMessages() ? AppConstants.addTrackOnImage : AppConstants.addTrackImage;
		if (content.tracks.size() >= AppConstants.maxValue) add = AppConstants.addTrackFullImage;
		g.drawImage(add, AppConstants.indexColumnLeft + 1, AppConstants.infoBarHeight + 1, Main.window);

		Vector<Vector<TitleGroup>> levels = SequenceEditor2.titleGroupLevels;
		if (levels == null) return;
		long now = System.currentTimeMillis();
		g.setFont(AppConstants.boldSmallFont);
		for (Vector<TitleGroup> level : levels) {
			for (TitleGroup group : level) {
				if (group == null) continue;
				g.setColor(AppConstants.softGray);
				g.fillRect(group.left, group.top, group.width, group.height);
				g.setColor(AppConstants.separatorGray);
				g.drawRect(group.left, group.top, group.width, group.height);
				g.setColor(group.hasRecentOutput(now, ACTIVE_SECONDS) ? AppConstants.errorRed : AppConstants.darkGray);
				g.drawString(group.name, group.left + AppConstants.padding, group.top + group.height - 4);
				// An expanded track shows its type in its first title row.
				if (group.level == 0 && group.tracks.size() == 1 && !group.tracks.get(0).collapsed) {
					String type = Event.describeType(group.tracks.get(0).drawType);
					g.setFont(AppConstants.tinyFont);
					g.setColor(AppConstants.lightTextGray);
					if (type != null)
						g.drawString(type, group.left + group.width - 12 - g.getFontMetrics().stringWidth(type), group.top + group.height - 4);
					g.setFont(AppConstants.boldSmallFont);
				}
				boolean active = group.hasRecentInput(now, ACTIVE_SECONDS);
				Image corner = group.muted ? (active ? AppConstants.titleOffActiveImage : AppConstants.titleOffImage)
						: group.recording ? (active ? AppConstants.titleRecordOnActiveImage : AppConstants.titleRecordOnImage)
						: (active ? AppConstants.titleEnableOnActiveImage : AppConstants.titleEnableOnImage);
				g.drawImage(corner, group.left + group.width - 9, group.top, Main.window);
			}
		}
	}

	private static void paintIndex(Graphics g, Session content, int height)
	{
		int right = AppConstants.indexColumnLeft + AppConstants.indexColumnWidth;
		g.setFont(AppConstants.tinyFont);
		double step = Main.stepScale;
		for (double beat = Math.ceil(displayBounds[1] / step) * step; beat < displayBounds[3]; beat += step) {
			int y = beatToY(beat);
			g.setColor(AppConstants.lightTextGray);
			g.drawString(beat == Math.rint(beat) ? (long) beat + "" : beat + "", AppConstants.indexColumnLeft + 1, y + 4);
		}
		Image start = Controller.loopStartDragging ? AppConstants.loopStartSelectedImage : AppConstants.loopStartImage;
		Image end = Controller.loopEndDragging ? AppConstants.loopEndSelectedImage : AppConstants.loopEndImage;
		g.drawImage(start, right + 1 - start.getWidth(null), beatToY(Timing.loopRange[0]), Main.window);
		g.drawImage(end, right + 1 - end.getWidth(null),
				Math.max(beatToY(Timing.loopRange[1]) - end.getHeight(null) + 1, loopEndMinY), Main.window);
	}

	private static void paintGrid(Graphics g, Graphics hits, Session content, int width, int height)
	{
		g.setClip(AppConstants.gridLeft, gridTop, width - AppConstants.gridLeft, height - gridTop);
		hits.setClip(AppConstants.gridLeft, gridTop, width - AppConstants.gridLeft, height - gridTop);
		int right = getTrackLeft(content, content.tracks.size(), (int) displayBounds[0]);
		g.setColor(AppConstants.veryPaleGray);
		for (double beat = Math.ceil(displayBounds[1] / Main.stepScale) * Main.stepScale; beat < displayBounds[3]; beat += Main.stepScale) {
			int y = beatToY(beat);
			g.setColor(beat % 4 == 0 ? AppConstants.gridGray : AppConstants.paleGray);
			g.drawLine(AppConstants.gridLeft, y, right, y);
		}
		g.setColor(AppConstants.borderGray);
		for (Track track : content.tracks)
			if (track.position >= displayBounds[0]) {
				int x = getTrackLeft(content, track.position, (int) displayBounds[0]);
				g.drawLine(x, gridTop, x, height);
			}
		g.drawLine(right, gridTop, right, height);

		if (content.selection != null) {
			int x0 = getTrackLeft(content, (int) content.selection[0], (int) displayBounds[0]);
			int x1 = getTrackLeft(content, (int) content.selection[2], (int) displayBounds[0]);
			int y0 = beatToY(content.selection[1]);
			int y1 = beatToY(content.selection[3]);
			g.setColor(new Color(255, 180, 0, 70));
			g.fillRect(x0, y0, x1 - x0, y1 - y0);
			g.setColor(AppConstants.highlightAmber);
			g.drawRect(x0, y0, x1 - x0, y1 - y0);
		}

		for (int i = 0; i < content.events.size(); i++) {
			Event event = content.events.get(i);
			if (event.track == null || event.track.position < displayBounds[0]) continue;
			if (event.beat < displayBounds[1] - Main.stepScale || event.beat > displayBounds[3] + Main.stepScale) continue;
			Rectangle box = paintEvent(g, event, content);
			hits.setColor(indexColor(i));
			hits.fillRect(box.x, box.y, box.width, box.height);
			if (event == content.cursorEvent) {
				g.setColor(AppConstants.errorRed);
				g.drawRect(box.x - 1, box.y - 1, box.width + 1, box.height + 1);
			}
		}
		if (draggedEvent != null) {
			Rectangle box = paintEvent(g, draggedEvent, content);
			g.setColor(AppConstants.mediumGray);
			g.drawRect(box.x - 1, box.y - 1, box.width + 1, box.height + 1);
		}

		int y = beatToY(Timing.currentBeat());
		g.setColor(Timing.playing ? AppConstants.errorRed : AppConstants.mediumGray);
		g.drawLine(AppConstants.gridLeft, y, right, y);
		g.setClip(null);
	}

	/** Draws one event centred on its beat line and returns the area it takes. */
	private static Rectangle paintEvent(Graphics g, Event event, Session content)
	{
		int left = getTrackLeft(content, event.track.position, (int) displayBounds[0]);
		int y = beatToY(event.beat);
		Image image = eventImage(event);
		int size = AppConstants.eventIntImage.getHeight(null);
		g.drawImage(image, left + 2, y - size / 2, Main.window);
		int boxWidth = size;
		if (drawEventText && !overviewMode && !event.track.collapsed) {
			String text = event.formatAtoms();
			// A note track shows its first whole number as a note name.
			if (event.track.drawType == Event.DrawType.NOTE && event.atoms.size() > 0 && event.atoms.get(0).type == Atom.AtomType.INT)
				text = AppUtils.noteName((int) event.atoms.get(0).intValue) + (event.atoms.size() > 1 ? " " + event.formatAtomsFrom(1) : "");
			g.setFont(AppConstants.tinyFont);
			g.setColor(event.color == null ? AppConstants.darkGray : event.color);
			g.drawString(text, left + size + 5, y + 4);
			boxWidth = Math.min(trackWidth(event.track) - 4, size + 5 + g.getFontMetrics().stringWidth(text));
		}
		return new Rectangle(left + 2, y - size / 2, boxWidth, size);
	}

	private static Image eventImage(Event event)
	{
		String key = "eventError";
		if (event.atoms != null && event.atoms.size() > 0) {
			switch (event.atoms.get(0).type) {
			case INT: key = "eventInt"; break;
			case FLOAT: key = "eventFloat"; break;
			case STRING: key = "eventString"; break;
			default: break;
			}
		}
		HashMap<Color, Image> map = SequenceEditor2.imageCache.get(key);
		Image image = map == null ? null : map.get(event.color == null ? Color.black : event.color);
		if (image == null && map != null) image = map.get(Color.black);
		return image != null ? image : AppConstants.eventErrorImage;
	}
}
