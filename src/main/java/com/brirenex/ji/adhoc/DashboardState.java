/*
 * Keeps the editable layout of a dashboard: a set of frames, the position and size planned for the
 * next frame of each kind, and layout settings held as text in the inherited property store. Every
 * frame goes through addFrame, which puts it in the flat list, in a per-type list and in a name
 * map, and then moves that type's generated name past any name already taken. Client edits come in
 * as strings: records are split on '*' and fields on '@', and each record is applied to the frame
 * found by name. Before a new content frame is offered, updateNextContentFrameSize and then
 * updateNextContentFramePosition search for a gap on the page. Control frames connect to the
 * inherited reportParameters map, and values move between the two in both directions.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.formula.BaseField;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.war.util.CalendarFormatProvider;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;

/*
 * ADDING A NEW TYPE OF DASHBOARD FRAME:
 * -constant FRAMENAME_STUB, specify unique stem
 * -init stubsByType
*/

public class DashboardState extends AdhocState implements Serializable{
    
    /**
     * Keys into the inherited property store. The accessors near the end of the class write these
     * values as text, so setGridSize(20) stores the string "20" under gridSize, and
     * getUseAbsoluteSizing reads the stored string back as a boolean.
     */
    public static final String DASH_GRID_SIZE = "gridSize";
    public static final String USE_ABSOLUTE_SIZING = "useAbsoluteSizing";
    public static final String LAYOUT_SIZE = "layoutSize";
    public static final String DASH_FULL_SCREEN_MODE = "fullScreenMode";
    
    /**
     * LayoutLeft and LayoutTop are stored as text by setLayoutLeft and setLayoutTop. The two
     * *Options keys are read as lists scoped by the current mode, through getAutoRefreshOptions
     * and getLayoutSizeOptions.
     */
    public static final String LAYOUT_LEFT = "LayoutLeft";
    public static final String LAYOUT_TOP = "LayoutTop";
    public static final String AUTO_REFRESH_OPTIONS = "autoRefreshOptions";
    public static final String LAYOUT_SIZE_OPTIONS = "layoutSizeOptions";
    public static final String DASH_LOCAL_DATE_PATTERN = "localDatePattern";
    public static final String DASH_PARAM_VALUES_CHANGED = "paramValuesChanged";
    
    //FIXME this is kind of a hack. Shouldn't store this as a property.
    public static final String WIDTH_GROWTH_FACTOR = "widthGrowthFactor";
    /**
     * Read back by getWidthGrowthFactor and getHeightGrowthFactor. Both return 1.0 when the stored
     * text is missing or does not parse as a float.
     */
    public static final String HEIGHT_GROWTH_FACTOR = "heightGrowthFactor";
    public static final String CONVERSION_FACTOR = "conversionFactor";
    
    /**
     * Stems for generated frame names. generateNextFrameName joins a stem, "_" and a per-type
     * counter, so the first content frame name is "frame_1".
     */
    public static final String CONTENT_FRAME_NAME_STUB = "frame";
    public static final String CONTROL_FRAME_NAME_STUB = "control";
    public static final String TEXT_FRAME_NAME_STUB = "text";
    public static final String CLICKABLE_FRAME_NAME_STUB = "button";
    public static final String BUTTON_FRAME_NAME_STUB = "button";
    
    /**
     * DASHBOARD_TITLE_HEIGHT is used in three places: getTitleHeight returns it when a title is
     * set, nextContentFrameTop starts at it, and getNextNonContentFrameTop adds one grid step to
     * it.
     */
    public static final int DEFAULT_FRAME_WIDTH = 400;
    public static final int DEFAULT_FRAME_HEIGHT = 300;
    public static final int DEFAULT_GRID_SIZE = 20;
    public static final int DASHBOARD_TITLE_HEIGHT = 40;
    /**
     * Digits only, from year to second, fourteen characters in all. formatValue builds its
     * formatter from this pattern, and staticDateFormat uses it too.
     */
    public static final String STATIC_DATE_PATTERN = "yyyyMMddHHmmss";
    
    //used to determine what name to generate
    public static Map frameNameStubsByType = new HashMap();
    
    /**
     * Static, so every DashboardState shares this one formatter instance. getStaticDatePattern
     * returns its pattern.
     */
    public static SimpleDateFormat staticDateFormat = new SimpleDateFormat(STATIC_DATE_PATTERN); 
    
    //FIXME convert frames to a map?
    private List frames = new ArrayList();
    /**
     * framesByName and framesByType index the same frames as the frames list. addFrame and
     * deleteFrame update all three together, and deleteUnsupportedControlFrames updates them
     * directly, so any new add or remove path must also touch all three.
     */
    private Map framesByName = new HashMap();
    private Map framesByType = new HashMap();
    
    /**
     * A LinkedHashSet, so names keep the order in which they were inserted and a name added twice
     * is stored once. Only the getter and setter use it here.
     */
    private LinkedHashSet<String> orderedParamNames = new LinkedHashSet();
    
    /**
     * Starts at -1 until setConversionFactor is called. Nothing in this class reads it besides the
     * getter.
     */
    private float conversionFactor = -1;
    private float growthFactor = -1;
    
    private boolean needsReentryInit = false;
        
        static {
            // Filled once, when the class loads. generateNextFrameName looks up the stem for a
            // type here; a type that is not a key gives the stem "null" through string
            // concatenation.
            frameNameStubsByType.put("contentType", CONTENT_FRAME_NAME_STUB);
            frameNameStubsByType.put("controlType", CONTROL_FRAME_NAME_STUB);
            frameNameStubsByType.put("labelType", TEXT_FRAME_NAME_STUB);
            frameNameStubsByType.put("buttonType", CLICKABLE_FRAME_NAME_STUB);
        }
                
        /**
         * Seeds a generated name for each of the four types. As a result, getNextContentFrameName
         * returns "frame_1" before any frame exists, and each type's counter is left at 2.
         */
        public DashboardState() {
            mode = "dashboard";
            useAbsoluteSizing(true);
            autoSetNextFrameName("contentType");
            autoSetNextFrameName("controlType");
            autoSetNextFrameName("labelType");
            autoSetNextFrameName("buttonType");
        }
    
        /**
         * Takes the content area from the inherited minimum width and height. The placement checks
         * in nextContentFrameFits and calculateLeftmostFrameEdge measure against these values.
         */
        public void calculatePageDimensions() {
            contentWidth = getMinimumWidth();
            contentHeight = getMinimumHeight();
        }
            
        
        /**
         * Cached results of calculateLeftmostFrameEdge and calculateLowestFrameEdge. The
         * moveNextContentFrame* helpers read them and do not recompute them.
         */
        private int leftmostFrameEdge;
        private int lowestFrameEdge;
        
        //inserting content
        private int nextContentFrameLeft=-1;
        /**
         * Starts at the title height rather than -1. Because of this, the lazy fallback in
         * getNextContentFrameTop only applies after the value has been set to -1 explicitly.
         */
        private int nextContentFrameTop=DASHBOARD_TITLE_HEIGHT;
        private int nextContentFrameWidth;
        private int nextContentFrameHeight;
        private int nextNonContentFrameLeft=-1;
        private int nextNonContentFrameTop=-1;
        /**
         * Default size of a label, control or button frame. nextNonContentFrameFits uses it to
         * build the candidate box.
         */
        private int nextNonContentFrameWidth=72;
        private int nextNonContentFrameHeight=16;
        
        private boolean displayNextContentFrameCue = true;
        
        //name generation
        private Map nextFrameNameByType = new HashMap();
        /**
         * Per-type counter for the next numeric suffix. A type that is missing here starts at 1.
         */
        private Map nextFrameIDsByType = new HashMap();
        
        /**
         * Set by moveFrame when it clamps a negative coordinate, and by the overlap resolution.
         * Only setResyncRequired clears it.
         */
        private boolean resyncRequired = false;
        
        //keeps track of the last added frame as well as whatever was last added
        //before it while editing individual frames, etc.
        private Stack lastAddedFrameStack = new Stack();
        
        //STATE VARIABLES FOR CHANGING LAYOUT SIZE
        
        //is a new layout size requested?
        private boolean newLayoutSizeRequested = false;

        //coordinates of the requested layout size
        private int requestedPageWidth;
        /**
         * adjustPageSizeForNewLayout sets requestedPageWidth and requestedPageHeight to the
         * grid-snapped page size, and the setters can overwrite them.
         */
        private int requestedPageHeight;
        private boolean oversized;
        private boolean proportionallyResizedAsRequested;
        
        
        /**
         * Both are filled by initScreenSizeOptions. The list holds nominal names in option order,
         * and the map resolves each name to a "WIDTHxHEIGHT" string.
         */
        private List nominalScreenSizeOptions = new ArrayList();
        private Map nominalToActualScreenSize = new HashMap();
        
        /**
         * Starts at contentWidth, so with no frames the result is contentWidth itself. With frames
         * at left 20 and left 460, the result is 20.
         */
        private void calculateLeftmostFrameEdge() {
            leftmostFrameEdge = contentWidth;
            
            for(Iterator framesIt = frames.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame)framesIt.next();
                leftmostFrameEdge = Math.min(leftmostFrameEdge, thisFrame.getLeft());
            }
        }
        /**
         * Starts at 0 and keeps the largest top+height. A frame at top 20 with height 300 and one
         * at top 340 with height 160 give 500.
         */
        private void calculateLowestFrameEdge() {
            lowestFrameEdge = 0;
            
            for(Iterator framesIt = frames.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame)framesIt.next();
                lowestFrameEdge = Math.max(lowestFrameEdge, thisFrame.getTop() + thisFrame.getHeight());
            }
        }
        /**
         * Returns a CSS width: the content width in pixels under absolute sizing, otherwise
         * "100%".
         */
        public String getContentWidthForRuntimeStyle() {
            if(getUseAbsoluteSizing()) {
                return getContentWidth() + "px";
            } else {
                return "100%";
            }
        }

        /**
         * Under absolute sizing the title band is added to the content height. A content height of
         * 600 with a title set gives "640px"; with no title the title height is 0.
         */
        public String getContentHeightForRuntimeStyle() {
            if(getUseAbsoluteSizing()) {
                return (getContentHeight() + getTitleHeight()) + "px";
            } else {
                return "100%";
            }
        }

        public int getTitleHeight() {
            return getTitle() == null ? 0 : DASHBOARD_TITLE_HEIGHT;
        }
        /**
         * Resolves the current layout size to its actual "WxH" string and snaps each side to the
         * grid with the int overload. With grid 20, "1024x768" gives 1024/20=51 → 1020 and
         * 768/20=38 → 760. Needs the map filled by initScreenSizeOptions, a layout size that is
         * one of its keys, and a value that contains 'x'; otherwise a lookup or parse fails.
         */
        public void adjustPageSizeForNewLayout() {
            String actualScreenSize =
                    (String)nominalToActualScreenSize.get(getLayoutSize());
            
            int xIndex = actualScreenSize.indexOf('x');
            int resWidth = Integer.parseInt(actualScreenSize.substring(0, xIndex));
            int resHeight = Integer.parseInt(actualScreenSize.substring(xIndex + 1));
            
            pageWidth = syncWithGrid(resWidth, false);
            pageHeight = syncWithGrid(resHeight, false);
            requestedPageWidth = pageWidth;
            requestedPageHeight = pageHeight;
        }
        
	/**
	 * Each option is either "nominal:actual" or a bare "nominal"; a bare option maps to itself.
	 * Each call appends to the list again, which is why getNominalScreenSizeOptions calls this
	 * only while the list is empty.
	 */
	public void initScreenSizeOptions() {
            
            if(getLayoutSizeOptions() != null) {
                for(Iterator sizesIt = getLayoutSizeOptions().iterator(); sizesIt.hasNext();) {

                    String size = (String)sizesIt.next();

                    StringTokenizer tokenizer = new StringTokenizer(size, ":");
                    String nominalSize = (String) tokenizer.nextElement();
                    String actualSize;
                    if (tokenizer.hasMoreElements()) {
                        actualSize = (String)tokenizer.nextElement();
                    } else {
                        actualSize = nominalSize;
                    }

                    nominalToActualScreenSize.put(nominalSize, actualSize);
                    nominalScreenSizeOptions.add(nominalSize);
                }
            }
	}
        
        /**
         * Returns the live list, so changes made by callers show up in the dashboard's frames
         * directly.
         */
        public List getAllFrames() {
            return frames;
        }
        
        public DashboardFrame getFrame(String name) {
            return (DashboardFrame)framesByName.get(name);
        }
        
        /**
         * Creates and stores an empty list the first time a type is asked for, so the same list
         * object is returned on every later call. addFrame and deleteFrame change the dashboard by
         * mutating this returned list.
         */
        public List getFrames(String type) {
            List frames = (List)framesByType.get(type);
            
            if(frames == null) {
                frames = new ArrayList();
                framesByType.put(type, frames);
            }
            
            return frames;
        }
        
        /**
         * Text frames appear in both candidate lists. The result is a new list each time, though
         * it holds the same frame objects.
         */
        public List getCandidateResizeableFrames() {
            List result = new ArrayList(); 
            result.addAll(getContentFrames());
            result.addAll(getTextFrames());
            return result;
        }

        public List getCandidateNonResizeableFrames() {
            List result = new ArrayList(); 
            result.addAll(getControlFrames());
            result.addAll(getClickableFrames());
            result.addAll(getTextFrames());
            return result;
        }
        
        public int getNumberOfContentFrames() {
            return getContentFrames().size();
        }
        
        public DashboardFrame getContentFrameAt(int index) {
            return (DashboardFrame)getContentFrames().get(index);
        }
        
        public List getContentFrames() {
            return getFrames("contentType");
        }
        
        public String getNextContentFrameName() {
            return getNextFrameName("contentType");
        }

        public List<DashboardControlFrame> getControlFrames() {
            return getFrames("controlType");
        }
        
        public DashboardFrame getControlFrameAt(int index) {
            return (DashboardFrame)getControlFrames().get(index);
        }
        
        /**
         * Returns the first control frame, in insertion order, whose parameter name equals
         * paramName, or null when none does.
         */
        public DashboardControlFrame getControlFrameWithParamName(String paramName) {
            for(Iterator controlFramesIt = getControlFrames().iterator();
                controlFramesIt.hasNext();) {
                DashboardControlFrame thisFrame = (DashboardControlFrame)controlFramesIt.next();
                if(thisFrame.getParamName().equals(paramName))
                    return thisFrame;
            }
            return null;
        }
        
        public String getNextControlFrameName() {
            return getNextFrameName("controlType");
        }

        /**
         * Collects the "dashClickableFrameID" property of each button frame in list order. A frame
         * without that property adds null to the result. An exception while reading it is printed,
         * and that frame is skipped.
         */
        public List getAddedClickableControlIDs(){
            List<String> clickableIDs = new ArrayList();
            List allFrames = getClickableFrames();
            for (int index = 0; index < allFrames.size(); index++) {
                DashboardClickableFrame frame = (DashboardClickableFrame) allFrames.get(index);
                try{
                    String clickableId = (String) frame.getPropertyMap().get("dashClickableFrameID");
                    clickableIDs.add(clickableId);
                }catch (Exception e){
                    System.out.println("Unable to get ID. Probably means not a clickable");
                    e.printStackTrace();
                }
            }
            return clickableIDs;
        }

        public List getTextFrames() {
            return getFrames("labelType");
        }

        public DashboardFrame getTextFrameAt(int index) {
            return (DashboardFrame)getTextFrames().get(index);
        }

        public String getNextTextFrameName() {
            return getNextFrameName("labelType");
        }

        public List getClickableFrames() {
            return getFrames("buttonType");
        }

        public DashboardFrame getClickableFrameAt(int index) {
            return (DashboardFrame)getClickableFrames().get(index);
        }

        public String getNextClickableFrameName() {
            return getNextFrameName("buttonType");
        }

        /**
         * The order is controls, then text, then buttons. updateNextControlFramePosition tries
         * positions beside the frames in this order.
         */
        public List getNonContentFrames() {
            List result = new ArrayList();
            result.addAll(getControlFrames());
            result.addAll(getTextFrames());
            result.addAll(getClickableFrames());
            return result;
        }
        
        /**
         * Keeps the content frames whose resource type is anything other than
         * "customResourceType".
         */
        public List getRepositoryContentFrames() {
            List result = new ArrayList();
            
            for(Iterator contentFrameIterator = getContentFrames().iterator();
                contentFrameIterator.hasNext();) {
                DashboardContentFrame thisFrame = (DashboardContentFrame)contentFrameIterator.next();
                
                if(!thisFrame.getResourceType().equals("customResourceType")) {
                    result.add(thisFrame);
                }
            }
            
            return result;
        }
        
        /**
         * Reset at the start of each placement search. nextContentFrameFits records here the
         * candidate with the smallest overflow, for use when no candidate fits.
         */
        private OverflowingPosition positionOfLeastOverflow;
        /**
         * Tries candidate top-left corners in a fixed order and stops at the first one where
         * nextContentFrameFits holds. The order is the page corner at one grid step, then beside
         * each frame, then below each frame at the leftmost edge, then below each frame aligned
         * with that frame. The width and height must already be set, usually by
         * updateNextContentFrameSize, because each fit test uses them.
         */
        public void updateNextContentFramePosition() {
            positionOfLeastOverflow = null;
            calculateLeftmostFrameEdge();
            
            //if this is the first frame, place in upper left
            setDisplayNextContentFrameCue(true);
                       
            nextContentFrameLeft = getGridSize();
            nextContentFrameTop = getGridSize();

            if(nextContentFrameFits())
                return;
            
            //try to place to the right of existing frames
            for (Iterator framesIt = frames.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame) framesIt.next();
                moveNextContentFramePositionRight(thisFrame);
                if (nextContentFrameFits()) {
                    return;
                }
            }
            
            //try to place below existing frames, aligned with the leftmost frame edge
            for (Iterator framesIt = frames.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame) framesIt.next();
                moveNextContentFramePositionBelow(thisFrame);
                if (nextContentFrameFits()) {
                    return;
                }
            }

            //try to place below existing frames, left aligned with other frames
            for (Iterator framesIt = frames.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame) framesIt.next();
                moveNextContentFramePositionBelowAndLeftAlignWith(thisFrame);
                if (nextContentFrameFits()) {
                    return;
                }
            }	
            
            //just place at the position with the least overflow
            setDisplayNextContentFrameCue(false);
            
            nextContentFrameLeft = positionOfLeastOverflow.getLeft();
            nextContentFrameTop = positionOfLeastOverflow.getTop();
            
        }
        private void moveNextContentFramePositionRight(DashboardFrame frame) {
            // Leaves a gap of two grid steps. With grid 20 and a frame whose right edge is 420,
            // the candidate left becomes 460 at the same top.
            nextContentFrameLeft = frame.getRightEdge() + (2 * getGridSize());
            nextContentFrameTop = frame.getTop();
        }
        private void moveNextContentFramePositionBelow(DashboardFrame frame) {
            nextContentFrameLeft = leftmostFrameEdge;
            nextContentFrameTop = frame.getBottomEdge() + (2 * getGridSize());
        }
        private void moveNextContentFramePositionBelowAndLeftAlignWith(DashboardFrame frame) {
            nextContentFrameLeft = frame.getLeft();
            nextContentFrameTop = frame.getBottomEdge() + (2 * getGridSize());
        }
        /**
         * Reads leftmostFrameEdge as cached by the last calculateLeftmostFrameEdge call and places
         * the frame two grid steps under the lowest frame bottom.
         */
        private void moveNextContentFrameToBottomLeft() {
            calculateLowestFrameEdge();
            nextContentFrameLeft = leftmostFrameEdge;
            nextContentFrameTop = lowestFrameEdge + (2 * getGridSize());
        }
        /**
         * A candidate fits when it overlaps no frame and leaves one grid step free inside the
         * content area on the right and at the bottom. A candidate that overlaps returns false
         * before any overflow is measured, so it is never recorded as the least-overflow position.
         */
        private boolean nextContentFrameFits() {
            int leftA = nextContentFrameLeft;
            int topA = nextContentFrameTop;
            int rightA = nextContentFrameLeft + nextContentFrameWidth;
            int bottomA = nextContentFrameTop + nextContentFrameHeight;
            
            //check for overlap
            for(int i = 0; i < frames.size(); i++) {
                DashboardFrame thisFrame = (DashboardFrame)frames.get(i);
                int leftB = thisFrame.getLeft();
                int topB = thisFrame.getTop();
                int rightB = thisFrame.getLeft() + thisFrame.getWidth();
                int bottomB = thisFrame.getTop() + thisFrame.getHeight();
                if(boxesOverlap(leftA, topA, rightA, bottomA, leftB, topB, rightB, bottomB)) {
                    return false;
                }
            }
                                    
            // With grid 20, content width 800, left 20 and width 400: rightA is 420, so the
            // overflow is 420+20-800 = -360, which is within bounds.
            int rightOverflow = (rightA + getGridSize()) - contentWidth;
            int bottomOverflow = (bottomA + getGridSize()) - contentHeight;
            
            //also find the position with the least overflow, in case we can't find one that doesn't overflow
            if(rightOverflow <= 0 && bottomOverflow <= 0) {
                return true;
            } else {
                // Candidates are compared by the larger of their two overflows, and a later
                // candidate replaces the recorded one only if it is strictly smaller. On a tie the
                // earlier candidate stays.
                if(positionOfLeastOverflow == null ||
                        Math.max(rightOverflow, bottomOverflow) <
                        positionOfLeastOverflow.getMaxOverflow()) {
                    positionOfLeastOverflow =
                        new OverflowingPosition(leftA, topA, rightOverflow, bottomOverflow);
                }
                return false;
            }
        }
        
        /**
         * With no frame on the stack, each side becomes half the page less five grid steps,
         * snapped to the grid. Page width 1020 with grid 20 gives (1020-100)/2 = 460. Otherwise
         * the size copies the last added frame.
         */
        public void updateNextContentFrameSize() {
            if (getLastAddedFrame() == null) {
                //size to fill up the available space
                nextContentFrameWidth = syncWithGrid((pageWidth - (5 * getGridSize())) / 2, false);
                nextContentFrameHeight = syncWithGrid((pageHeight - (5 * getGridSize()))/ 2, false);
            } else {
                //model after the last added frame
                updateNextContentFrameSize(getLastAddedFrame().getWidth(), getLastAddedFrame().getHeight());
            }
        }
        
        public void updateNextContentFrameSize(int width, int height) {
            nextContentFrameWidth = width;
            nextContentFrameHeight = height;
        }
        
        /**
         * The left starts at one grid step. Setting the top to -1 before calling the getter makes
         * it recompute to title height plus one grid step, which is 60 for grid 20. If no
         * candidate fits, the position stays at the last one tried, beside the last non-content
         * frame.
         */
        public void updateNextControlFramePosition() {            
            nextNonContentFrameLeft = getGridSize();
            nextNonContentFrameTop = -1;
            nextNonContentFrameTop = getNextNonContentFrameTop();

            if(nextNonContentFrameFits())
                return;
            
            //try to place to the right of existing control frames
            for(Iterator ctrlFramesIt = getNonContentFrames().iterator();
                    ctrlFramesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame)ctrlFramesIt.next();
                moveNextControlFramePositionRight(thisFrame);
                if(nextNonContentFrameFits()) {
                    return;
                }
            }
        }
        private void moveNextControlFramePositionRight(DashboardFrame frame) {
            nextNonContentFrameLeft = frame.getRightEdge() + (2 * getGridSize());
            nextNonContentFrameTop = frame.getTop();
        }

        /**
         * Checks overlap only against labels, controls and buttons; content frames and page bounds
         * are not considered. An empty non-content list means the candidate always fits.
         */
        private boolean nextNonContentFrameFits() {
            int leftA = nextNonContentFrameLeft;
            int topA = nextNonContentFrameTop;
            int rightA = nextNonContentFrameLeft + nextNonContentFrameWidth;
            int bottomA = nextNonContentFrameTop + nextNonContentFrameHeight;
            
            //check for overlap with existing control frames
            List nonContentFrames = getNonContentFrames();
            for(int i = 0; i < nonContentFrames.size(); i++) {
                DashboardFrame thisFrame = (DashboardFrame)nonContentFrames.get(i);
                int leftB = thisFrame.getLeft();
                int topB = thisFrame.getTop();
                int rightB = thisFrame.getLeft() + thisFrame.getWidth();
                int bottomB = thisFrame.getTop() + thisFrame.getHeight();
                if(boxesOverlap(leftA, topA, rightA, bottomA, leftB, topB, rightB, bottomB)) {
                    return false;
                }
            }
            
            return true;
        }    
        
        /**
         * Returns the stored name, which changes only when autoSetNextFrameName runs for that
         * type.
         */
        public String getNextFrameName(String type) {
            return (String)nextFrameNameByType.get(type);
        }
        
        public void autoSetNextFrameName(String type) {
            nextFrameNameByType.put(type, generateNextFrameName(type));
        }
        
        /**
         * Draws ids until the name is not in framesByName. With frame_1 and frame_2 present and
         * the counter at 1, it tries frame_1, then frame_2, and returns frame_3, leaving the
         * counter at 4.
         */
        private String generateNextFrameName(String type) {
            String nextTry = frameNameStubsByType.get(type) + "_" + getNextFrameIdAndIncrementIt(type);
            
            while(framesByName.containsKey(nextTry)) {
                nextTry = frameNameStubsByType.get(type) + "_" + getNextFrameIdAndIncrementIt(type);
            }
            
            return nextTry;
        }
        
        /**
         * Returns the current id and stores id+1. A missing entry counts as 1, so the first call
         * returns 1 and stores 2.
         */
        private int getNextFrameIdAndIncrementIt(String type) {
            Integer nextID = (Integer)nextFrameIDsByType.get(type);
            
            if(nextID == null) {
                nextID = new Integer(1);
            }
            
            int result = nextID.intValue();
            int nextIDAsInt = result + 1;
            
            nextFrameIDsByType.put(type, new Integer(nextIDAsInt));
            return result;
        }
        
        /**
         * The top of the stack is the most recently added frame. It returns null when the stack is
         * empty and leaves the stack unchanged.
         */
        public DashboardFrame getLastAddedFrame() {
            if(lastAddedFrameStack.isEmpty())
                return null;
            else
                return (DashboardFrame)lastAddedFrameStack.peek();
        }
        
        public void setLastAddedFrame(DashboardFrame lastAddedFrame) {
            lastAddedFrameStack.push(lastAddedFrame);
        }
        
        /**
         * java.util.Stack.pop throws EmptyStackException when the stack is empty.
         */
        public void popLastAddedFrame() {
            lastAddedFrameStack.pop();
        }
        
        /**
         * The frame's name goes into framesByName before the next name is generated, so
         * generateNextFrameName skips the name that was just taken. The frame is not pushed on the
         * last-added stack here; that is done through setLastAddedFrame.
         */
        public void addFrame(DashboardFrame thisFrame) {
            frames.add(thisFrame);
            String type = thisFrame.getType();
            getFrames(type).add(thisFrame);
            framesByName.put(thisFrame.getName(), thisFrame);
            autoSetNextFrameName(type);
            
            moveOverlappingFrames(thisFrame, true);
        }
        
        public void addContentFrame(String resourceType,
                                    String resourceName,
                                    String source,
                                    String uri,
                                    int left,
                                    int top,
                                    int width,
                                    int height,
                                    int reportWidth,
                                    int reportHeight) {
            // The report width and height are set on the frame before it is registered.
            DashboardContentFrame thisFrame = new DashboardContentFrame(this,
                    resourceType, resourceName, source, uri, left, top, width, height);
            thisFrame.setReportWidth(reportWidth);
            thisFrame.setReportHeight(reportHeight);
            addFrame(thisFrame);
            moveOverlappingFrames(thisFrame, true);
        }
        
        public void addCustomContentFrame(String source,
                                          String paramMappingsString,
                                          int left,
                                          int top,
                                          int width,
                                          int height) {
            DashboardFrame thisFrame = new DashboardCustomContentFrame(this, source, paramMappingsString, left, top, width, height);
            addFrame(thisFrame);
            moveOverlappingFrames(thisFrame, true);
        }
        
        /**
         * Does nothing when paramName is not a key of reportParameters. Otherwise it adds a label
         * frame with font size 11 and width 1, then a control frame directly below it.
         */
        public void addControlFrame(String paramName,
                                    int left,
                                    int top,
                                    int width,
                                    int height) throws Exception {
            
            DashboardParameter thisParam = (DashboardParameter)reportParameters.get(paramName);
            
            if(thisParam != null) {
                
                DashboardFrame thisTextFrame =
                        new DashboardTextFrame(this, false, thisParam.getDisplayLabel(),
                        left, top, 1, height, 11,
                        paramName);
                addFrame(thisTextFrame);
                
                String paramValue = formatValue(thisParam.getValue());
                String dataType =
                        AdhocHelperImpl.getClassNameForParameter(thisParam.getValue(),
                                         thisParam.getInputControl());
                
                //space between the label and the control
                int hackPadding = 10;
                
                // The control frame goes under the label frame plus 10 pixels. If the label
                // reports height 16 and top is 60, the control frame top is 86.
                int controlTop = top + thisTextFrame.getHeight() + hackPadding;

                DashboardFrame thisControlFrame =
                        new DashboardControlFrame(this,  paramName, paramValue, dataType,
                        left, controlTop, width, height);
                
                addFrame(thisControlFrame);
            }
        }
        /**
         * A Date gets a new formatter with the static pattern. That formatter uses the JVM default
         * time zone, unless the value is a Timestamp and the GMT flag is set. Any other value
         * passes a null formatter to the helper.
         */
        private String formatValue (Object value) throws Exception{
            DateFormat formatter = null;
            if (value instanceof Date) {
                formatter = new SimpleDateFormat(STATIC_DATE_PATTERN);
                if (value instanceof Timestamp && isFormatTimestampInGMT()) {
                    //don't adjust for timezone unless it's supposed to be gmt
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                }
            }
            return AdhocHelperImpl.convertParameterValueToControlFrameFormat(value, formatter);
        }
        //helper method to add text frames directly
        public void addFreeTextFrame( String label, int left, int top, int width, int height) {
            DashboardFrame thisFrame = new DashboardTextFrame(this, true, label,
                    left, top, width, height, 13);
            addFrame(thisFrame);
        }
        public void addTextLabelFrame(String label, int left, int top, int width, int height) {
            DashboardFrame thisFrame = new DashboardTextFrame(this, false, label,
                    left, top, width, height,
                    11);
            addFrame(thisFrame);
        }

        public void addButtonFrame(String id, int left, int top, int width, int height) {
            addClickableFrame(id, left, top, width, height, null);
        }

        public void addClickableFrame(String id, int left, int top, int width, int height, String iconSource) {
            DashboardFrame thisClickableFrame =
                    new DashboardClickableFrame(this, id, left, top, width, height, iconSource);
            addFrame(thisClickableFrame);
        }

        /**
         * Expects the named frame to exist and to be a content frame, and changes only its URI.
         */
        public void replaceFrame(String uri, String frameName) {
            DashboardContentFrame thisFrame = (DashboardContentFrame)getFrame(frameName);
            thisFrame.setURI(uri);
        }
        
        /**
         * Adds a new custom frame when no frame has this name. An existing frame gets its mappings
         * and source edited, and in that case the left, top, width and height arguments are
         * ignored.
         */
        public void updateCustomContentFrame(String frameName, 
                                      String source, 
                                      String paramMappingsString,
                                      int left,
                                      int top,
                                      int width,
                                      int height) {
            DashboardCustomContentFrame existingFrame = 
                    (DashboardCustomContentFrame)getFrame(frameName);
            if(existingFrame == null) {
                addCustomContentFrame(source, 
                                      paramMappingsString,
                                      left,
                                      top, 
                                      width, 
                                      height);
            } else {
                editCustomContentFrame(existingFrame, source, paramMappingsString);
            }
        }
        
        public void editCustomContentFrame(DashboardCustomContentFrame frame, 
                                      String source,
                                      String paramMappingsString) {
            frame.updateParamMappings(paramMappingsString);
            frame.setSource(source);
        }

        /**
         * StringTokenizer treats every character of "**" as a delimiter, so both "a**b" and "a*b"
         * yield a and b. A frame is popped from the last-added stack only when it is on top at the
         * time it is deleted.
         */
        public void deleteFrames( String frameNames) {
	    StringTokenizer tokenizer = new StringTokenizer(frameNames, "**");
	    
            while(tokenizer.hasMoreTokens()) {
                String nextFrameName = tokenizer.nextToken();
                
                DashboardFrame thisFrame = getFrame(nextFrameName);
                
                deleteFrame(thisFrame);
                
                //TODO: replace this with a stack of updates
                if(thisFrame == getLastAddedFrame()) {
                    popLastAddedFrame();
                }
            }
            
        }
        
        /**
         * Removes the frame from all three collections. The last-added stack is not changed here.
         */
        public void deleteFrame(DashboardFrame thisFrame) {
            framesByName.remove(thisFrame.getName());
            frames.remove(thisFrame);
            getFrames(thisFrame.getType()).remove(thisFrame);
        }

      //removes control frames whose parameter is not among the report parameters
      public void deleteUnsupportedControlFrames() {
            // Collects the frames first and removes them afterwards, because removing from the
            // per-type list while iterating it would break the iterator. The removal from the
            // per-type list goes through getControlFrames, which is that same stored list.
            List toRemove = new ArrayList();
            
            for(Iterator controlFramesIt = getControlFrames().iterator(); 
                controlFramesIt.hasNext();) {
                DashboardControlFrame thisControlFrame =
                    (DashboardControlFrame)controlFramesIt.next();
                if(reportParameters.get(thisControlFrame.getParamName()) == null) {
                    toRemove.add(thisControlFrame);
                }
            }
            
            frames.removeAll(toRemove);
            getControlFrames().removeAll(toRemove);
            for(Iterator removeIt = toRemove.iterator(); removeIt.hasNext();) {
                framesByName.remove(((DashboardFrame)removeIt.next()).getName());
            }
       }
       
        public void moveFrames( String paramString) {
            List framesToMove = new ArrayList();
            
            StringTokenizer tokenizer1 = new StringTokenizer(paramString, "**");
            
            while(tokenizer1.hasMoreTokens()) {
                String thisFrameString = tokenizer1.nextToken();
                StringTokenizer tokenizer2 = new StringTokenizer(thisFrameString, "@@");
                
                String frameName = tokenizer2.nextToken();
                String nextToken = null;
                int frameLeft, frameTop;    
                
                try {
                    nextToken = tokenizer2.nextToken();
                    frameLeft = Integer.parseInt(nextToken);
                    nextToken = tokenizer2.nextToken();
                    frameTop = Integer.parseInt(nextToken);
                } catch (NumberFormatException e) {
                    throw new RuntimeException("expected an int, got" + nextToken);
                }
                
                DashboardFrame thisFrame = getFrame(frameName);
                thisFrame.setPendingMove(frameLeft, frameTop);
                framesToMove.add(thisFrame);
            }
            
            // Applies the moves in the order the records appeared.
            for(Iterator framesIt = framesToMove.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame)framesIt.next();
                thisFrame.move();
            }
            
            // Clears the just-moved marks only after every move has run, so during the whole batch
            // the moved frames are still known as just moved.
            for(Iterator framesIt = framesToMove.iterator(); framesIt.hasNext();) {
                DashboardFrame thisFrame = (DashboardFrame)framesIt.next();
                thisFrame.setJustMoved(false);
            }
        }
        
        /**
         * Negative coordinates are clamped to 0 and flag a resync, so that the client learns the
         * stored position differs from the one it sent. For example, left -20 is stored as 0.
         */
        public void moveFrame(DashboardFrame frame, int left, int top) {
            frame.setLeft(Math.max(left, 0));
            frame.clearPrecisionLeft();
            frame.setTop(Math.max(top, 0));
            if (0 > left || 0 > top ) {
                setResyncRequired(true); 
            }
            frame.clearPrecisionTop();
            
            moveOverlappingFrames(frame, true);
            
        }
        
        /**
         * Each record has the form name@width@height@fontSize, and all four fields are required.
         * Text frames also get the font size, which is stored as their maximum under absolute
         * sizing. When the resized frame is the last added one, its size becomes the size planned
         * for the next content frame.
         */
        public void resizeFrames( String paramString) {
            
            StringTokenizer tokenizer1 = new StringTokenizer(paramString, "**");
            
            while(tokenizer1.hasMoreTokens()) {
                String thisFrameString = tokenizer1.nextToken();
                
                StringTokenizer tokenizer2 = new StringTokenizer(thisFrameString, "@@");
                
                String frameName;
                int frameWidth;
                int frameHeight;
                int fontSize;
                
                try {
                    frameName = tokenizer2.nextToken();
                    frameWidth = Integer.parseInt(tokenizer2.nextToken());
                    frameHeight = Integer.parseInt(tokenizer2.nextToken());
                    fontSize = Integer.parseInt(tokenizer2.nextToken());
                }
                catch (NumberFormatException e) {
                    throw new RuntimeException("expected an int, got" + tokenizer2.nextToken());
                }

                DashboardFrame thisFrame = getFrame(frameName);
                thisFrame.setWidth(frameWidth);
                thisFrame.clearPrecisionWidth();
                thisFrame.setHeight(frameHeight);
                thisFrame.clearPrecisionHeight();
                if(thisFrame.isTextFrame()) {
                    ((DashboardTextFrame)thisFrame).setTextFontSize(fontSize);
                    if (getUseAbsoluteSizing()) {
                        ((DashboardTextFrame)thisFrame).setMaxFontSize(fontSize);
                    }    
                }
                
                moveOverlappingFrames(thisFrame, true);
                
                if(thisFrame == getLastAddedFrame()) {
                    updateNextContentFrameSize(frameWidth, frameHeight);
                }
                
            }
        }

	/**
	 * Under absolute sizing, positions are divided by the factor; otherwise they are multiplied.
	 * Control and label frames keep their size, and the other frames scale it. With factor 2, a
	 * frame at left 400 with width 300 becomes left 200 and width 150 in the first case, and left
	 * 800 and width 600 in the second. The int casts truncate, so 301/2 gives 150.
	 */
	public void resizeAndMoveFrames(float sizeFactor) {
            for (Object frame : frames) {
                DashboardFrame dashboardFrame = (DashboardFrame) frame;
                int width = dashboardFrame.getWidth();
                int height = dashboardFrame.getHeight();
                int top = dashboardFrame.getTop();
                int left = dashboardFrame.getLeft();
                if (getUseAbsoluteSizing()) {
                    dashboardFrame.setTop((int)(top / sizeFactor));
                    dashboardFrame.setLeft((int)(left / sizeFactor));
                    if (dashboardFrame.getType().equals("controlType") || dashboardFrame.getType().equals("labelType")) {
			dashboardFrame.setWidth(width);
			dashboardFrame.setHeight(height);
		    } else {
			dashboardFrame.setWidth((int)(width/sizeFactor));
			dashboardFrame.setHeight((int)(height/sizeFactor));
		    }
                } else {
                    dashboardFrame.setTop((int)(top * sizeFactor));
                    dashboardFrame.setLeft((int)(left * sizeFactor));
                    if (dashboardFrame.getType().equals("controlType") || dashboardFrame.getType().equals("labelType")) {
                        dashboardFrame.setWidth(width);
                        dashboardFrame.setHeight(height);
                    } else {
			dashboardFrame.setWidth((int)(width * sizeFactor));
                        dashboardFrame.setHeight((int)(height * sizeFactor));
                    }
		}

            }
	}

        /**
         * Uses strict comparisons, so boxes that only share an edge do not overlap: a right edge
         * of 420 against a left edge of 420 gives false.
         */
        private boolean boxesOverlap(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB) {
            return topA < bottomB && bottomA > topB && leftA < rightB && rightA > leftB;
        }

        //moves overlapping frame b
        private void moveOverlappingFrames(DashboardFrame movedFrame,
                                           boolean movedFrameIsHeavy) {
            // The moved frame's box uses its edge getters, while each other frame's box is built
            // from left+width and top+height before the two go to boxesOverlap.
            int leftA = movedFrame.getLeft();
            int topA = movedFrame.getTop();
            int rightA = movedFrame.getRightEdge();
            int bottomA = movedFrame.getBottomEdge();

            // forces an exit from the method prior to having to consider
            // an unexpected case
            boolean proceed = false;
            if(proceed) {
                for (int i = 0; i < frames.size(); i++) {
                    DashboardFrame thisFrame = (DashboardFrame) frames.get(i);

                    //don't compare to pending frames, those need to be evaluated later.
                    if(!thisFrame.moveIsPending()) {
                        //don't compare to itself
                        if(movedFrame != thisFrame) {
                            int leftB = thisFrame.getLeft();
                            int topB = thisFrame.getTop();
                            int rightB = thisFrame.getLeft() + thisFrame.getWidth();
                            int bottomB = thisFrame.getTop() + thisFrame.getHeight();
                            if (boxesOverlap(leftA, topA, rightA, bottomA, leftB, topB, rightB, bottomB)) {
                                setResyncRequired(true);
                                unoverlapFrames(movedFrame, thisFrame, movedFrameIsHeavy);
                            }
                        }
		    }
		}
            }
        }
           
        /**
         * Measures the overlap on each axis, taken from whichever side is further along. A at
         * (0,0)-(100,100) against B at (80,20)-(180,120) gives a left overlap of 20 and a top
         * overlap of 80, which as fractions of B's size are 0.2 and 0.8. The axis with the smaller
         * fraction is the one that costs less to move along.
         */
        private void unoverlapFrames(DashboardFrame frameA,
                                     DashboardFrame frameB,
                                     boolean movedFrameWeighsMore) {
            int leftA = frameA.getLeft();
            int topA = frameA.getTop();
            int rightA = frameA.getRightEdge();
            int bottomA = frameA.getBottomEdge();

            int leftB = frameB.getLeft();
            int topB = frameB.getTop();
            int rightB = frameB.getRightEdge();
            int bottomB = frameB.getBottomEdge();

            boolean aLeftOfB;
            boolean bBelowA;
            int leftOverlap;

            if (leftB > leftA) {
                leftOverlap = rightA - leftB;
                aLeftOfB = true;
            } else {
                leftOverlap = rightB - leftA;
                aLeftOfB = false;
            }

            int topOverlap;
            if (topB > topA) {
                topOverlap = bottomA - topB;
                bBelowA = true;
            } else {
                topOverlap = bottomB - topA;
                bBelowA = false;
            }

            float proportionalLeftOverlap = (float) leftOverlap / frameB.getWidth();
            float proportionalTopOverlap = (float) topOverlap / frameB.getHeight();

            boolean horizontalMoveHasLessImpact;
            // When B lies wholly inside the overlap on both axes, the fractions are both at least
            // 1 and cannot tell the axes apart, so the raw pixel overlaps are compared.
            if (proportionalLeftOverlap >= 1 && proportionalTopOverlap >= 1) {
                horizontalMoveHasLessImpact = leftOverlap < topOverlap;
            } else {
                horizontalMoveHasLessImpact = proportionalLeftOverlap < proportionalTopOverlap;
            }

            boolean bothFramesSameType =
                    frameA.isHeavyweight() == frameB.isHeavyweight();

            boolean bothFramesHeavyweight =
                    bothFramesSameType && frameA.isHeavyweight();

            // A sideways move is used when both frames are heavyweight, or when they are of the
            // same kind and the horizontal move costs less. In the example, A is left of B, so B
            // moves to A's right edge plus two grid steps: with grid 20 that is left 140, top 20.
            if (bothFramesHeavyweight || (horizontalMoveHasLessImpact && bothFramesSameType)) {
                //if B was the one that had just been moved, we want the overlap
                //to move to the side, not the bottom
                if ((!movedFrameWeighsMore || frameB.justMoved()) && !aLeftOfB) {
                    moveFrame(frameA,rightB + (2 * getGridSize()), topB);
                } else {
                    moveFrame(frameB,rightA + (2 * getGridSize()), topB);
                }
            } else {
                // A vertical move puts the moved frame two grid steps below the bottom of the
                // other one. B moves only when it is not heavyweight and either the moved frame
                // weighs more or B starts lower than A.
                if (!frameB.isHeavyweight() && (movedFrameWeighsMore || bBelowA)) {
                    moveFrame(frameB, leftB, bottomA + (2 * getGridSize()));
                } else {
                    moveFrame(frameA, leftA, bottomB + (2 * getGridSize()));
                }
            }
	}

        /**
         * Names are split on '*'. Each named frame is cast to a content frame, and scroll bars are
         * toggled only when isContentFrame holds.
         */
        public void toggleScrollBars(String names) {
	   StringTokenizer tokenizer = new StringTokenizer(names, "**");

            while(tokenizer.hasMoreTokens()) {
                String frameName = tokenizer.nextToken();
                
                DashboardContentFrame thisFrame = (DashboardContentFrame)getFrame(frameName);
                
                if(thisFrame.isContentFrame()) {
                    thisFrame.toggleScrollBars();
                }
            }
        }
        
        public void setScrollBars( String names, boolean show) {
            StringTokenizer tokenizer = new StringTokenizer(names, "**");
            while(tokenizer.hasMoreTokens()) {
                String frameName = tokenizer.nextToken();
                
                DashboardContentFrame thisFrame = (DashboardContentFrame)getFrame(frameName);
                
                if(thisFrame.isContentFrame()) {
                    thisFrame.setHasScrollBars(show);
                }
            }
        }

	/**
	 * Each record has the form name@interval. The interval is parsed as a double, so fractional
	 * values such as 0.5 are accepted.
	 */
	public void setAutoRefresh( String paramString) {
            
            StringTokenizer tokenizer1 = new StringTokenizer(paramString, "**");
            
            while(tokenizer1.hasMoreTokens()) {
                String thisFrameString = tokenizer1.nextToken();
                
                StringTokenizer tokenizer2 = new StringTokenizer(thisFrameString, "@@");
                
		String nextRefreshIntervalToken = null;
                String frameName;
                double refreshInterval;
                
                try {
                    frameName = tokenizer2.nextToken();
		    nextRefreshIntervalToken = tokenizer2.nextToken();
                    refreshInterval = Double.parseDouble(nextRefreshIntervalToken);
		} catch (NumberFormatException e) {
                    throw new RuntimeException("[setAutoRefresh]: expected an int, got: "
						+ nextRefreshIntervalToken);
                }

                DashboardContentFrame thisFrame = (DashboardContentFrame)getFrame(frameName);
                
                thisFrame.setAutoRefresh(refreshInterval);
                
            }
        }
        /**
         * The overlap check runs only when the new width is larger, because a narrower label
         * cannot reach any frame it did not already touch.
         */
        public void setTextLabel(String frameName, String label, int width) {
            DashboardTextFrame thisFrame = (DashboardTextFrame)getFrame(frameName);
            thisFrame.setTextLabel(label);
            int oldWidth = thisFrame.getWidth();
            thisFrame.setWidth(width);
            thisFrame.clearPrecisionWidth();

            if (oldWidth < width) {
                //the label extended past what it had been, so might now overlap
                //with other frames
                moveOverlappingFrames(thisFrame, true);
            }
        }
        
        /**
         * Under absolute sizing the same size is also stored as the frame's maximum, matching
         * resizeFrames.
         */
        public void setTextFontSize(String frameName, int fontSize) {
            DashboardTextFrame thisFrame = (DashboardTextFrame)getFrame(frameName);
            
            thisFrame.setTextFontSize(fontSize);
            if (getUseAbsoluteSizing()) {
                 thisFrame.setMaxFontSize(fontSize);
            }    
        }
        
        /**
         * Needs a report parameter under the frame's parameter name, because the data type is
         * derived from that parameter's value and input control.
         */
        private void updateDataType(DashboardControlFrame controlFrame) {
            DashboardParameter thisParam = 
                (DashboardParameter)reportParameters.get(controlFrame.getParamName());
            String dataType =
                    AdhocHelperImpl.getClassNameForParameter(thisParam.getValue(),
                                     thisParam.getInputControl());
            
            controlFrame.setDataType(dataType);
        }
        
        /**
         * After each control frame is reset and its data type refreshed, every control value is
         * written back into the parameters, with no filter on whether it changed.
         */
        public void resetParamValues() {
            Iterator controlFramesIt = getControlFrames().iterator();
            getReportParameters();
            while(controlFramesIt.hasNext()) {
                DashboardControlFrame thisControlFrame = (DashboardControlFrame)controlFramesIt.next();
                thisControlFrame.resetParamValue();
                updateDataType(thisControlFrame);
            }

            updateParamsWithControlFrameValues(false);
        }

        /*
         * Resets dashboard defaults without changing input values
         */
        public void updateParamDefaults() {
            // Only the stored default of each control frame is updated, so current input values
            // are left alone.
            Iterator controlFramesIt = getControlFrames().iterator();
            getReportParameters();
            while(controlFramesIt.hasNext()) {
                DashboardControlFrame thisControlFrame = (DashboardControlFrame)controlFramesIt.next();
                thisControlFrame.updateParamDefault();
            }
        }


        /**
         * With onlyUpdateOnChange, frames whose valueUpdated is false are skipped. Each remaining
         * value is converted from text to the parameter's value class. The parameter is set and
         * the changed flag raised only when the conversion succeeds; on failure that parameter
         * keeps its old value.
         */
        public void updateParamsWithControlFrameValues(boolean onlyUpdateOnChange) {
          
          for(Iterator controlFramesIt = getControlFrames().iterator(); 
              controlFramesIt.hasNext();) {

              DashboardControlFrame thisFrame = (DashboardControlFrame)controlFramesIt.next();
              if (onlyUpdateOnChange && !thisFrame.valueUpdated()) {
                  continue;
              }
              DashboardParameter assocParam = 
                      (DashboardParameter)getReportParameters().get(thisFrame.getParamName());
              
              try {
                  Object newValue = AdhocHelperImpl.convertStringToParameterValue(assocParam.getParameter().getValueClass(),
                               thisFrame.getParamValue(), null);
                  assocParam.setValue(newValue);
                  setParamValuesChanged(true);
              }catch (Exception e) {
                  //conversion failures are ignored
                  new RuntimeException(e.getCause());
              }
          }
        }
        
        /**
         * Asks every content frame, custom ones included, to rebuild its parameter mappings.
         */
        public void rebuildAllParameterMappings() {
            for(Iterator contentFramesIt = getContentFrames().iterator(); 
                contentFramesIt.hasNext();) {
                DashboardContentFrame thisFrame = 
                    (DashboardContentFrame)contentFramesIt.next();
                
                if(thisFrame instanceof DashboardContentFrame) {
                    thisFrame.rebuildParamMappings();
                }
            }
        }
    
        /**
         * Custom frames restore their saved mappings, while all other content frames rebuild
         * theirs. saveAllParameterMappings writes the state that this restore reads back.
         */
        public void restoreAllParameterMappings() {
            for(Iterator contentFramesIt = getContentFrames().iterator(); 
                contentFramesIt.hasNext();) {
                DashboardContentFrame thisFrame = 
                    (DashboardContentFrame)contentFramesIt.next();
                
                if(thisFrame instanceof DashboardCustomContentFrame) {
                    ((DashboardCustomContentFrame)thisFrame).restoreParamMappings();
                } else {
                    thisFrame.rebuildParamMappings();
                }
            }
        }
        
        /**
         * Only custom content frames save their mappings; other content frames are skipped.
         */
        public void saveAllParameterMappings() {
            for(Iterator contentFramesIt = getContentFrames().iterator(); 
                contentFramesIt.hasNext();) {
                DashboardContentFrame thisFrame = 
                    (DashboardContentFrame)contentFramesIt.next();
                if(thisFrame instanceof DashboardCustomContentFrame) {
                    ((DashboardCustomContentFrame)thisFrame).saveOutParamMappings();
                }
            }
        }

        /**
         * Returns the same map as getReportParameters.
         */
        public Map getDashboardParameters() {
            return getReportParameters();
        }

        /*
         * Frames are already built by the time this is called; this only handles
         * parameter assignment to input controls or lack thereof
         */
        public void mergeDashboardParameters(Map paramValues) throws Exception {

            // A new name is added as it is. For a name already present: if the existing parameter
            // has no input control, the incoming one replaces it; otherwise the first associated
            // frame of the incoming parameter is attached to the existing one and the rest of the
            // incoming parameter is dropped.
            for(Iterator keysIt = paramValues.keySet().iterator(); keysIt.hasNext();) {

                String thisParamName = (String)keysIt.next();
                DashboardParameter value = (DashboardParameter)paramValues.get(thisParamName);

                if(reportParameters.containsKey(thisParamName)) {
                    DashboardParameter existingParam = (DashboardParameter)reportParameters.get(thisParamName);

                    if(existingParam.getInputControl() == null) {
                        // if there was nothing that conflicted, use the new parameter
                            reportParameters.put(thisParamName, value);
                    } else {
                        // otherwise hook up the new frame as another visualization of the
                        // existing param
                        existingParam.addAssociatedFrame(
                                (DashboardFrame) value.getAssociatedFrames().get(0));
                    }
                } else {
                reportParameters.put(thisParamName, value);
                }
            }
        }


        /*
         * syncs a control frame's value with the given parameter value
         */
        public void updateControlFrameValue(String frameName, Object value) throws Exception{
            // Converts with a null formatter, unlike formatValue, so a date here is not forced
            // into the static pattern. The data type is refreshed afterwards.
            DashboardControlFrame frame = (DashboardControlFrame)getFrame(frameName);
            frame.setParamValue(AdhocHelperImpl.convertParameterValueToControlFrameFormat(value,null));
            updateDataType(frame);
        }


        /**
         * setFrameActualDimensionsFromPercentageDimensions and
         * setFramePercentageDimensionsFromActualDimensions each apply one per-frame conversion to
         * every frame in insertion order.
         */
        public void setFrameActualDimensionsFromPercentageDimensions() {
            Iterator it = getAllFrames().iterator();
            
            while(it.hasNext()) {
                DashboardFrame thisFrame = (DashboardFrame)it.next();
                thisFrame.setActualDimensionsFromPercentageDimensions();
            }
        }

        public void setFramePercentageDimensionsFromActualDimensions() {
            Iterator it = getAllFrames().iterator();

            while(it.hasNext()) {
                DashboardFrame thisFrame = (DashboardFrame)it.next();
                thisFrame.setPercentageDimensionsFromActualDimensions();
            }
        }

        /**
         * Both operands are int, so the division truncates before rounding, and both branches give
         * the value rounded down to a grid multiple: with grid 20, 415 gives 20, then 400. A grid
         * size of 0 throws ArithmeticException.
         */
        public int syncWithGrid(int value, boolean floorValue) {
            int baseInteger = floorValue ? (int)Math.floor(value/getGridSize()) : Math.round(value/getGridSize());
            return baseInteger * getGridSize();
	}

        /**
         * The float division keeps the fraction, so rounding matters here: with grid 20, 415f
         * gives 20.75, which rounds to 21 for 420, or floors to 20 for 400.
         */
        public int syncWithGrid(float value, boolean floorValue) {
            int baseInteger = floorValue ? (int)Math.floor(value/getGridSize()) : Math.round(value/getGridSize());
            return baseInteger * getGridSize();
	}

        /**
         * A null size leaves the stored paper size unchanged.
         */
        public void setPaperSize(String size) {
            if (size != null) {
                setProperty("paperSize", size);
            }
        }
        /**
         * A candidate corner together with how far the frame would pass the right and bottom
         * limits. A negative value means the frame stays inside on that side.
         */
        private class OverflowingPosition implements Serializable {
            int left;
            int top;
            int rightOverflow;
            int bottomOverflow;
            
            OverflowingPosition(int left, int top, int rightOverflow, int bottomOverflow) {
                this.left = left;
                this.top = top;
                this.rightOverflow = rightOverflow;
                this.bottomOverflow = bottomOverflow;
            }
            
            int getLeft() {
                return left;
            }
            int getTop() {
                return top;
            }
            int getRightOverflow() {
                return rightOverflow;
            }
            int getBottomOverflow() {
                return bottomOverflow;
            }
            
            /**
             * The larger of the two overflows. Right 40 and bottom -100 give 40, and this number
             * decides which candidate counts as least overflowing.
             */
            int getMaxOverflow() {
                return Math.max(rightOverflow, bottomOverflow);
            }
        }

        /**
         * A dashboard reports no available fields and no chart, and updateView does nothing.
         */
        public List getAvailableFields() {
            return null;    
        }
        public void updateView(BaseField updatedField, List affectedFieldNames) {}
        
        public boolean showsChart() {
            return false;
        }

        public boolean getNeedsReentryInit () {
            return needsReentryInit;
        }

        public void setNeedsReentryInit(boolean needsReentryInit) {
            this.needsReentryInit = needsReentryInit;
        }
        
        public int getLayoutLeft() {
            return getIntProperty(LAYOUT_LEFT);
        }
        
        public void setLayoutLeft(int layoutLeft) {
            setProperty(LAYOUT_LEFT, layoutLeft + "");
        }
        
        public int getLayoutTop() {
            return getIntProperty(LAYOUT_TOP);
        }
        
        public void setLayoutTop(int layoutTop) {
            setProperty(LAYOUT_TOP, layoutTop + "");
        }
        
        /**
         * -1 acts as "unset" and is replaced by one grid step, but only while the grid size is
         * positive. With no grid the getter returns -1.
         */
        public int getNextContentFrameLeft() {
            if(nextContentFrameLeft == -1 && getGridSize() > 0)
                nextContentFrameLeft = getGridSize();
            
            return nextContentFrameLeft;
        }
        
        public void setNextContentFrameLeft(int nextFrameLeft) {
            this.nextContentFrameLeft = nextFrameLeft;
        }
        
        public int getNextContentFrameTop() {
            if(nextContentFrameTop == -1 && getGridSize() > 0)
                nextContentFrameTop = getGridSize();

            return nextContentFrameTop;
        }
        
        public void setNextContentFrameTop(int nextFrameTop) {
            this.nextContentFrameTop = nextFrameTop;
        }
        
        public int getNextContentFrameWidth() {
            return nextContentFrameWidth;
        }
        
        public void setNextContentFrameWidth(int nextFrameWidth) {
            this.nextContentFrameWidth = nextFrameWidth;
        }
        
        public int getNextContentFrameHeight() {
            return nextContentFrameHeight;
        }
        
        public void setNextContentFrameHeight(int nextFrameHeight) {
            this.nextContentFrameHeight = nextFrameHeight;
        }

        public boolean getDisplayNextContentFrameCue() {
            return displayNextContentFrameCue;
        }

        public void setDisplayNextContentFrameCue(boolean displayNextFrameCue) {
            this.displayNextContentFrameCue = displayNextFrameCue;
        }

        public int getNextNonContentFrameLeft() {
            if(nextNonContentFrameLeft == -1 && getGridSize() > 0)
                nextNonContentFrameLeft = getGridSize();
            
            return nextNonContentFrameLeft;
        }
        
        public void setNextNonContentFrameLeft(int nextControlFrameLeft) {
            this.nextNonContentFrameLeft = nextControlFrameLeft;
        }
        
        /**
         * An unset top becomes title height plus one grid step, so 60 for grid 20. With no grid,
         * -1 is returned.
         */
        public int getNextNonContentFrameTop() {
            if(nextNonContentFrameTop == -1 && getGridSize() > 0) {
                nextNonContentFrameTop = DASHBOARD_TITLE_HEIGHT + getGridSize();
            }
            
            return nextNonContentFrameTop;
        }
        
        public void setNextNonContentFrameTop(int nextControlFrameTop) {
            this.nextNonContentFrameTop = nextControlFrameTop;
        }
        
        public int getNextNonContentFrameWidth() {
            return nextNonContentFrameWidth;
        }
        
        public void setNextNonContentFrameWidth(int nextControlFrameWidth) {
            this.nextNonContentFrameWidth = nextControlFrameWidth;
        }
        
        public int getNextNonContentFrameHeight() {
            return nextNonContentFrameHeight;
        }
        
        public void setNextNonContentFrameHeight(int nextFrameHeight) {
            this.nextNonContentFrameHeight = nextFrameHeight;
        }
        
        /**
         * Read from the property store on each call. hasGrid treats any value above 0 as a grid.
         */
        public int getGridSize() {
            return getIntProperty(DASH_GRID_SIZE);
        }

        public boolean hasGrid() {
            return getGridSize() > 0;
        }
        
        public void setGridSize(int gridSize) {
            setProperty(DASH_GRID_SIZE, gridSize + "");
        }
        
        public String getLayoutSize() {
            return getProperty(LAYOUT_SIZE);
        }
        
        public void setLayoutSize(String layoutSize) {
            setProperty(LAYOUT_SIZE, layoutSize);
        }
        
        public boolean isFullScreenMode() {
            return getBooleanProperty(DASH_FULL_SCREEN_MODE);
        }

        public void setFullScreenMode(boolean fullScreenMode) {
            setProperty(DASH_FULL_SCREEN_MODE, fullScreenMode + "");
        }

        /**
         * Flips the flag stored in the property store. This changes how the runtime size strings,
         * resizeAndMoveFrames and the font-size setters behave.
         */
        public void toggleAbsoluteSizing() {
            useAbsoluteSizing(!getUseAbsoluteSizing());
        }
        public boolean getUseAbsoluteSizing() {
            return getBooleanProperty(USE_ABSOLUTE_SIZING);
        }
        
        public void useAbsoluteSizing(boolean useAbsoluteSizing) {
            setProperty(USE_ABSOLUTE_SIZING, useAbsoluteSizing + "");
        }
        
        /**
         * Stored as a property, unlike resyncRequired, which is a plain field.
         */
        public boolean getParamValuesChanged() {
            return getBooleanProperty(DASH_PARAM_VALUES_CHANGED);
        }
        
        public void setParamValuesChanged(boolean changed) {
            setProperty(DASH_PARAM_VALUES_CHANGED, changed + "");
        }
        
        public boolean getResyncRequired() {
            return resyncRequired;
        }
        
        public void setResyncRequired(boolean resyncRequired) {
           this.resyncRequired = resyncRequired;
        }
        
        /**
         * Both option lists are looked up under the current mode, which the constructor sets to
         * "dashboard".
         */
        public List getAutoRefreshOptions() {
            return getListProperty(getMode(), AUTO_REFRESH_OPTIONS);
        }
        
        public List getLayoutSizeOptions() {
            return getListProperty(getMode(), LAYOUT_SIZE_OPTIONS);
        }
        
        public String getLocalDatePattern() {
            return getProperty(DASH_LOCAL_DATE_PATTERN);
        }
        
        public void setLocalDatePattern(String localDatePattern) {
            setProperty(DASH_LOCAL_DATE_PATTERN, localDatePattern);
        }
        public String getStaticDatePattern() {
            return staticDateFormat.toPattern();
        }
        
        /**
         * Only the setter changes this flag; nothing else in the class reads or writes it.
         */
        public boolean isNewLayoutSizeReqeuested() {
            return newLayoutSizeRequested;
        }
        
        public void setNewLayoutSizeRequested(boolean layoutSizeChanging) {
            this.newLayoutSizeRequested = layoutSizeChanging;
        }
  	
        public int getRequestedPageHeight() {
            return requestedPageHeight;
        }

        public void setRequestedPageHeight(int requestedPageHeight) {
            this.requestedPageHeight = requestedPageHeight;
        }

        public int getRequestedPageWidth() {
            return requestedPageWidth;
        }

        public void setRequestedPageWidth(int requestedPageWidth) {
            this.requestedPageWidth = requestedPageWidth;
        }
        
        public boolean getIsOversized() {
            return oversized;
        }
        
        public void setOversized(boolean oversized) {
            this.oversized = oversized;
        }
        
        /**
         * The options are filled on first use. If the layout size options are null, the list stays
         * empty, so initScreenSizeOptions is tried again on every call.
         */
        public List getNominalScreenSizeOptions() {
            if(nominalScreenSizeOptions.isEmpty()) {
                initScreenSizeOptions();
            }
            return nominalScreenSizeOptions;
        }
        
        public boolean getProportionallyResizedAsRequested() {
            return proportionallyResizedAsRequested;
        }
        public void setProportionallyResizedAsRequested(boolean resizedAsRequested) {
            proportionallyResizedAsRequested = resizedAsRequested;
        }
       
        /**
         * Both patterns are null until setCalendarFormatProvider is called with a provider.
         */
        public String getCalendarDatePattern() {
            CalendarFormatProvider calendarFormatProvider = getCalendarFormatProvider();
            return  calendarFormatProvider != null ? 
                  calendarFormatProvider.getCalendarDatePattern() : null;
        }
        public String getCalendarDateTimePattern() {
            CalendarFormatProvider calendarFormatProvider = getCalendarFormatProvider();
            return calendarFormatProvider != null ? 
                  calendarFormatProvider.getCalendarDatetimePattern() : null;
        }
        private CalendarFormatProvider calendarFormatProvider;
        private CalendarFormatProvider getCalendarFormatProvider() {
            return calendarFormatProvider;
        }
        public void setCalendarFormatProvider( CalendarFormatProvider calendarFormatProvider ) {
            this.calendarFormatProvider = calendarFormatProvider;
        }
        
    public LinkedHashSet<String> getOrderedParamNames() {
        return orderedParamNames;
    }

    public void setOrderedParamNames(LinkedHashSet<String> orderedParamNames) {
        this.orderedParamNames = orderedParamNames;
    }

    public float getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(float conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    
    public void setWidthGrowthFactor(float growthFactor) {
        setProperty(WIDTH_GROWTH_FACTOR, growthFactor  + "");
    }
    /**
     * Float.parseFloat throws on null or bad text, and that is caught here, so the default of 1.0
     * holds when nothing usable is stored. getHeightGrowthFactor works the same way.
     */
    public float getWidthGrowthFactor() {
        float factor = 1.0f;
        String value = getProperty(WIDTH_GROWTH_FACTOR);
        try {
            factor = Float.parseFloat(value);
        } catch (Exception e) {}
        return factor;
    }
    
    public void setHeightGrowthFactor(float growthFactor) {
        setProperty(HEIGHT_GROWTH_FACTOR, growthFactor  + "");
    }
    
    public float getHeightGrowthFactor() {
        float factor = 1.0f;
        String value = getProperty(HEIGHT_GROWTH_FACTOR);
        try {
            factor = Float.parseFloat(value);
        } catch (Exception e) {}
        return factor;
    }
    
    

    /**
     * A dashboard holds no fields, references or sub filters of its own: its control frames hand
     * their values to the frames' reports when those run. There is nothing to apply, delete or
     * normalize here.
     */
    public void applyFilters() {
    }

    public void deleteReference(ReferenceDescriptor r) {
    }

    public void normalizeState(AdhocDataStrategy dataStrategy) {
    }
}
