/*
 * Builds JSON descriptions of olap4j members, cell set axes and cell values for a JRuby host,
 * unwrapping olap4j metadata into Mondrian Rolap objects to read level annotations, member
 * properties, formatters and calculated-member expressions. Captions and time-member dates are
 * localized by calling the Ruby I18n module's t and l methods through the JRuby runtime.
 * addExpandedParentMember records drill-down state per hierarchy and level, and getMemberJSON
 * consults that state to tag members with their expanded parent, so expansions must be registered
 * before members are serialized. The schema reader, Ruby modules, level lookups and period start
 * dates are cached lazily on the instance and kept for its lifetime.
 */
package com.sollara.mondrian;

import com.sollara.mondrian.udf.DateUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mondrian.olap.Annotation;
import mondrian.olap.DimensionType;
import mondrian.olap.Exp;
import mondrian.olap.FunCall;
import mondrian.olap.SchemaReader;
import mondrian.rolap.RolapCube;
import mondrian.rolap.RolapLevel;
import mondrian.rolap.RolapMeasure;
import mondrian.rolap.RolapMember;
import mondrian.util.Pair;

import org.jruby.Ruby;
import org.jruby.RubyFixnum;
import org.jruby.RubyHash;
import org.jruby.RubyModule;
import org.jruby.RubyString;
import org.jruby.javasupport.JavaUtil;
import org.jruby.runtime.ThreadContext;
import org.jruby.runtime.builtin.IRubyObject;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.OlapException;
import org.olap4j.OlapWrapper;
import org.olap4j.Position;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;

public class CubeUtils {

  final Ruby runtime;
  final Cube cube;
  SchemaReader schemaReader;
  RubyModule i18n;
  RubyModule rubyDate;

  /**
   * Drill-down state keyed by hierarchy name, then by the drill level name, holding unique names
   * of expanded parent members; entries are appended without checking, so repeated registration
   * leaves duplicates.
   */
  HashMap<String, HashMap<String, ArrayList<String>>> hierarchyLevelExpandedParents = new HashMap<>();
  /**
   * Keyed by the level unique name exactly as written in a caption_from annotation; only
   * successful lookups are stored, so a name that fails is parsed again on every call.
   */
  HashMap<String, RolapLevel> rolapLevelCache = new HashMap<>();
  /**
   * Created on first use by getStartDatesCache and handed to DateUtils on every time-member
   * serialization.
   */
  HashMap<String, Pair<Date, Date>> startDatesCache;

  public CubeUtils(Ruby runtime, Cube cube) {
    this.runtime = runtime;
    this.cube = cube;
  }

  /**
   * When no drill level is given, the next level below the member in its hierarchy is used: a
   * member at index 1 of [All, Year, Month] drills to "Month". Returns false if the member is
   * unknown or sits on the deepest level with no name given.
   */
  public boolean addExpandedParentMember(String memberUniqueName, String drillLevelName) throws OlapException {
    Member member = getMember(memberUniqueName);
    if (member == null)
      return false;
    if (drillLevelName == null) {
      Level level = member.getLevel();
      NamedList<Level> levels = level.getHierarchy().getLevels();
      int currentLevelIndex = levels.indexOf(level);
      // On the deepest level index+1 equals the level count, so drillLevelName stays null and the
      // check below returns false.
      if (currentLevelIndex+1 < levels.size()) {
        Level drillLevel = levels.get(currentLevelIndex+1);
        if (drillLevel != null) {
          drillLevelName = drillLevel.getName();
        }
      }    
    }
    if (drillLevelName == null) {
      return false;
    }
    String hierarchyName = member.getHierarchy().getName();
    HashMap<String, ArrayList<String>> levelExpandedParents =
        hierarchyLevelExpandedParents.get(hierarchyName);
    if (levelExpandedParents == null) {
      levelExpandedParents = new HashMap<>();
      hierarchyLevelExpandedParents.put(hierarchyName, levelExpandedParents);
    }
    ArrayList<String> expandedParents = levelExpandedParents.get(drillLevelName);
    if (expandedParents == null) {
      expandedParents = new ArrayList<>();
      levelExpandedParents.put(drillLevelName, expandedParents);
    }
    // Stores the resolved member's own unique name rather than the argument, so it compares equal
    // to getUniqueName of ancestors in getExpandedParentRolapMember.
    expandedParents.add(member.getUniqueName());
    return true;
  }

  /**
   * Looks up expansions registered for this member's hierarchy under this member's own level name,
   * then walks ancestors from the direct parent toward the root and returns the nearest one in
   * that list. Returns null when nothing is registered or no ancestor matches.
   */
  public RolapMember getExpandedParentRolapMember(RolapMember rolapMember) {
    HashMap<String, ArrayList<String>> levelExpandedParents =
        hierarchyLevelExpandedParents.get(rolapMember.getHierarchy().getName());
    if (levelExpandedParents != null) {
      ArrayList<String> expandedParents = levelExpandedParents.get(rolapMember.getLevel().getName());
      if (expandedParents != null) {
        for (RolapMember parent = rolapMember.getParentMember(); parent != null; parent = parent.getParentMember()) {
          if (expandedParents.indexOf(parent.getUniqueName()) >= 0) {
            return parent;
          }
        }
      }
    }
    return null;
  }

  /**
   * Unknown names yield an empty array rather than an exception.
   */
  public JSONString getMemberChildrenJSON(String memberUniqueName) throws OlapException {
    Member member = getMember(memberUniqueName);
    if (member == null)
      return JSONString.emptyArray();
    ArrayList<Member> membersList = new ArrayList<>();
    for (Member childMember : member.getChildMembers()) {
      membersList.add(childMember);
    }
    return getMembersJSON(membersList);
  }

  /**
   * Expands breadth-first one level per pass until the target level index is reached: a Year
   * member (index 1) asked for Day (index 3) in [All, Year, Month, Day] goes Year to its Months,
   * then to all their Days. If the target is at or above the member's level, the loop never runs
   * and the result holds only the member itself.
   */
  public JSONString getMemberDescendantsAtLevelJSON(String memberUniqueName, String descendantsLevelName) throws OlapException {
    Member member = getMember(memberUniqueName);
    if (member == null)
      return JSONString.emptyArray();
    Level level = member.getLevel();
    NamedList<Level> levels = level.getHierarchy().getLevels();
    int currentLevelIndex = levels.indexOf(level);
    int descendantsLevelIndex = levels.indexOfName(descendantsLevelName);
    if (descendantsLevelIndex < 0) {
      return JSONString.emptyArray();
    }

    ArrayList<Member> membersList = new ArrayList<>();
    membersList.add(member);
    for(; currentLevelIndex < descendantsLevelIndex; currentLevelIndex++) {
      ArrayList<Member> newMembersList = new ArrayList<>();
      for (Member currentMember: membersList) {
        for (Member childMember : currentMember.getChildMembers()) {
          newMembersList.add(childMember);
        }
      }
      membersList = newMembersList;
    }

    return getMembersJSON(membersList);
  }

  /**
   * A missing dimension, hierarchy or level each yields an empty array.
   */
  public JSONString getDimensionHierarchyLevelMembersJSON(String dimensionName, String hierarchyName, String levelName) throws OlapException {
    Dimension dimension = cube.getDimensions().get(dimensionName);
    if (dimension == null) {
      return JSONString.emptyArray();
    }

    Hierarchy hierarchy = dimension.getHierarchies().get(hierarchyName);
    if (hierarchy == null) {
      return JSONString.emptyArray();
    }

    Level level = hierarchy.getLevels().get(levelName);
    if (level == null) {
      return JSONString.emptyArray();
    }

    return getMembersJSON(level.getMembers());
  }

  public JSONString getCellSetAxisPositionsJSON(CellSet cellSet, int axisIndex) throws OlapException {
    return getCellSetAxisPositionsJSON(cellSet, axisIndex, null);
  }

  /**
   * Each axis position becomes an array of member JSON objects. When prependUniqueNames is given,
   * every row begins with the JSON for those names. A name the cube lookup cannot resolve is
   * searched among the members of the first position on axis 0, and one that still cannot be found
   * becomes an empty object, so every row gets exactly one leading entry per name.
   */
  public JSONString getCellSetAxisPositionsJSON(CellSet cellSet, int axisIndex, List<String> prependUniqueNames) throws OlapException {
    if (axisIndex >= cellSet.getAxes().size()) {
      return JSONString.emptyArray();
    }
    CellSetAxis axis = cellSet.getAxes().get(axisIndex);
    if (axis == null) {
      return JSONString.emptyArray();
    }

    List<JSONString> jsonList = new ArrayList<>();
    List<JSONString> prependMembersJSON = new ArrayList<>();
    if (prependUniqueNames != null) {
      // Axis 0 is searched whatever axisIndex is requested.
      CellSetAxis axis0 = cellSet.getAxes().get(0);
      List<Position> positions0 = axis0.getPositions();
      Position position0 = positions0.isEmpty() ? null : positions0.get(0);

      for (String uniqueName : prependUniqueNames) {
        Member prependMember = getMember(uniqueName);
        // The labeled block lets the inner loop stop at the first match without a separate flag.
        prependMember: {
          if (prependMember == null && position0 != null) {
            for (Member position0Member : position0.getMembers()) {
              if (position0Member.getUniqueName().equals(uniqueName)) {
                prependMember = position0Member;
                break prependMember;
              }
            }
          }
        }
        if (prependMember == null) {
          prependMembersJSON.add(JSONString.newObject());
        } else {
          prependMembersJSON.add(getMemberJSON(prependMember));
        }
      }
    }
    for (Position position : axis.getPositions()) {
      if (prependUniqueNames != null) {
        // The same prepended JSON instances are shared by every row.
        jsonList.add(appendMembersJSON(prependMembersJSON, position.getMembers()));
      } else {
        jsonList.add(getMembersJSON(position.getMembers()));
      }
    }
    return new JSONString(jsonList);
  }

  public JSONString getCellSetAxisMembersJSON(CellSet cellSet, int axisIndex) throws OlapException {
    return getCellSetAxisMembersJSON(cellSet, axisIndex, -1);
  }

  /**
   * Serializes only the first member of each position. A limit of zero or less means no limit; a
   * limit of 2 stops right after the second position.
   */
  public JSONString getCellSetAxisMembersJSON(CellSet cellSet, int axisIndex, long limit) throws OlapException {
    if (axisIndex >= cellSet.getAxes().size()) {
      return JSONString.emptyArray();
    }
    CellSetAxis axis = cellSet.getAxes().get(axisIndex);
    if (axis == null) {
      return JSONString.emptyArray();
    }

    ArrayList<JSONString> jsonList = new ArrayList<>();
    long i = 0;
    for (Position position : axis.getPositions()) {
      // Assumes each position holds at least one member.
      jsonList.add(getMemberJSON(position.getMembers().get(0)));
      i++;
      if (limit > 0 && i >= limit) {
        break;
      }
    }
    return new JSONString(jsonList);
  }

  /**
   * Same first-member rule as getCellSetAxisMembersJSON, returning unique names with no limit.
   */
  public List<String> getCellSetAxisMemberUniqueNames(CellSet cellSet, int axisIndex) throws OlapException {
    List<String> uniqueNames = new ArrayList<>();
    if (axisIndex >= cellSet.getAxes().size()) {
      return uniqueNames;
    }
    CellSetAxis axis = cellSet.getAxes().get(axisIndex);
    if (axis == null) {
      return uniqueNames;
    }

    for (Position position : axis.getPositions()) {
      uniqueNames.add(position.getMembers().get(0).getUniqueName()); 
    }
    return uniqueNames;
  }

  /**
   * Produces a row-major grid: the outer list follows axis 1 (rows) and each inner array follows
   * axis 0 (columns). Fewer than two axes gives an empty array, and the coordinate list carries
   * only two entries, so only the first two axes are addressed.
   */
  public JSONString getCellSetValuesJSON(CellSet cellSet, boolean formatted) throws OlapException {
    if (cellSet.getAxes().size() <= 1) {
      return JSONString.emptyArray();
    }
    CellSetAxis columnsAxis = cellSet.getAxes().get(0);
    CellSetAxis rowsAxis = cellSet.getAxes().get(1);
    int columnsSize = columnsAxis.getPositions().size();
    int rowsSize = rowsAxis.getPositions().size();
    ArrayList<JSONString> jsonList = new ArrayList<>();
    for (int ri = 0; ri < rowsSize; ri++) {
      JSONString rowJson = JSONString.newArray();
      Integer rowIndex = ri;
      for (int ci = 0; ci < columnsSize; ci++) {
        Integer colIndex = ci;
        // Coordinates are ordered by axis ordinal, column first: row 2, column 0 is looked up as
        // [0, 2].
        ArrayList<Integer> coordinates = new ArrayList<>();
        coordinates.add(colIndex);
        coordinates.add(rowIndex);
        Cell cell = cellSet.getCell(coordinates);
        rowJson.add(formatted ? cell.getFormattedValue() : cell.getValue());
      }
      jsonList.add(rowJson);
    }
    return new JSONString(jsonList);
  }

  public JSONString getMembersJSON(List<Member> membersList) throws OlapException {
    ArrayList<JSONString> jsonList = new ArrayList<>();
    for (Member member : membersList) {
      jsonList.add(getMemberJSON(member));
    }
    return new JSONString(jsonList);
  }

  /**
   * The prepended entries are added as given, ahead of the freshly serialized members.
   */
  public JSONString appendMembersJSON(List<JSONString> prependJsonList, List<Member> membersList) throws OlapException {
    ArrayList<JSONString> jsonList = new ArrayList<>();
    jsonList.addAll(prependJsonList);
    for (Member member : membersList) {
      jsonList.add(getMemberJSON(member));
    }
    return new JSONString(jsonList);
  }

  /**
   * A null member gives the literal JSON null, and a member that cannot be unwrapped to a
   * RolapMember gives an empty object. Keys such as key, parent_key, caption, drillable and
   * annotations may be written again by later steps, so the order of these steps decides what ends
   * up in the object.
   */
  public JSONString getMemberJSON(Member member) throws OlapException {
    if (member == null) {
      return new JSONString("null");
    }

    JSONString json = JSONString.newObject();

    RolapMember rolapMember = getRolapMember(member);
    if (rolapMember == null) {
      return json;
    }

    RolapLevel rolapLevel = rolapMember.getLevel();

    json.set("name", rolapMember.getName());
    json.set("full_name", rolapMember.getUniqueName());

    boolean drillable = false;
    boolean calculated = false;
    // For non-calculated members, drillable means the level has a child level; with a
    // calculate_drillable annotation of "true" the schema reader must also report actual children.
    // The flag is emitted only when true.
    if (!rolapMember.isCalculated()) {
      mondrian.olap.Level childRolapLevel = rolapLevel.getChildLevel();
      drillable = childRolapLevel != null;
      if (drillable) {
        String calculateDrillable = getRolapLevelAnnotation(rolapLevel, "calculate_drillable");
        if (calculateDrillable != null && calculateDrillable.equals("true")) {
          if (!getSchemaReader().hasMemberChildren(rolapMember)) {
            drillable = false;
          }
        }
        if (drillable) {
          json.set("drillable", drillable);
        }
      }
      // The display_key and parent_key annotations expose the member key and the parent key; the
      // parent key is skipped when the parent is the All member.
      String displayKeyAnnotation = getRolapLevelAnnotation(rolapLevel, "display_key");
      if (displayKeyAnnotation != null && displayKeyAnnotation.equals("true")) {
        json.set("key", rolapMember.getKey());
      }
      String parentKeyAnnotation = getRolapLevelAnnotation(rolapLevel, "parent_key");
      if (parentKeyAnnotation != null && parentKeyAnnotation.equals("true")) {
        RolapMember parent = rolapMember.getParentMember();
        if (parent != null && !parent.isAll()) {
          json.set("parent_key", parent.getKey());
        }
      }
    }
    json.set("depth", rolapMember.getDepth());

    if (rolapMember.isAll()) {
      json.set("type", "all");
    }

    // URL_ID, with optional URL_SUB_ID, takes precedence over a plain URL property.
    Object urlId = rolapMember.getPropertyValue("URL_ID");
    if (urlId != null) {
      json.set("url_id", urlId);
      json.setNotNull("url_sub_id", rolapMember.getPropertyValue("URL_SUB_ID"));
    } else {
      json.setNotNull("url", rolapMember.getPropertyValue("URL") );
    }

    json.setNotNull("key", rolapMember.getPropertyValue("DISPLAY_KEY") );
    json.setNotNull("parent_key", rolapMember.getPropertyValue("PARENT_KEY") );
 
    String caption = getRolapMemberCaption(rolapMember);
    json.setNotNull("caption", caption);

    DimensionType dimensionType = rolapMember.getDimension().getDimensionType();
    // For measures, a cell formatter class name takes precedence over the FORMAT_EXP string.
    if (dimensionType == DimensionType.MeasuresDimension) {
      String formatString = getRolapMemberCellFormatterName(rolapMember);
      if (formatString == null) {
        formatString = getRolapMemberFormatString(rolapMember);      
      }
      json.setNotNull("format_string", formatString);
    } else if (dimensionType == DimensionType.TimeDimension) {
      // For time members the resolved caption, when there is one, is itself used as the date
      // format passed to I18n.l; otherwise the member_format annotation supplies it, and the
      // localized date replaces the caption.
      Pair<Date, Date> startDates = DateUtils.periodStartDatesWithCache(rolapMember, getStartDatesCache(), null);
      if (startDates != null) {
        json.set("start_date", startDates.left);
        String format = caption != null ? caption : getLevelRolapMemberFormat(rolapMember);
        if (format != null) {
          json.setNotNull("caption", localizeDate(startDates.left, format));
        }
      }
    }

    json.setNotNull("annotations", getRolapMemberAnnotationsJSON(rolapMember));

    if (rolapMember.isCalculated()) {
      String dimensionName = rolapMember.getDimension().getName();
      String hierarchyName = rolapMember.getHierarchy().getName();
      // Strips the dimension name and one separator character: dimension "Time" with hierarchy
      // "Time.Weekly" gives "Weekly".
      if (!dimensionName.equals(hierarchyName)) {
        json.setNotNull("dimension_hierarchy", hierarchyName.substring(dimensionName.length()+1, hierarchyName.length()));
      }
      // Calculated members defined outside the query are flagged as calculated. Query-level ones
      // are classified from their DESCRIPTION: a calculation=... entry, or else a leading
      // report_specific=true.
      if (!rolapMember.isCalculatedInQuery()) {
        calculated = true;
      } else {
        String calculation = getRolapMemberCalculation(rolapMember);
        if (calculation != null) {
          json.set("calculation", calculation);
          json.setNotNull("annotations", getRolapMemberDescriptionAnnotationsJSON(rolapMember));
        } else if (isRolapMemberReportSpecific(rolapMember)) {
          calculated = true;
          json.set("report_specific", true);
          json.setNotNull("annotations", getRolapMemberDescriptionAnnotationsJSON(rolapMember));
        }
      }

      if (calculated) {
        json.set("calculated", true);
  
        Exp expression = rolapMember.getExpression();
        // A calculated member defined as Aggregate(set) with a single argument exposes the set
        // expression text as children_set and becomes drillable; the function name is compared
        // case-insensitively.
        if (expression != null && expression instanceof FunCall) {
          FunCall funCall = (FunCall)expression;
          if (funCall.getFunName().toString().toLowerCase().equals("aggregate")) {
            if (funCall.getArgCount() == 1) {
              json.set("children_set", funCall.getArgs()[0].toString());
              drillable = true;
              json.set("drillable", drillable);
            }
          }
        }
      }
    }

    RolapMember expandedParent = getExpandedParentRolapMember(rolapMember);
    if (expandedParent != null) {
      json.set("expanded_parent", expandedParent.getUniqueName());
    }

    // Compared by reference against Boolean.TRUE, so a missing or any other value marks the member
    // invisible.
    if (rolapMember.getPropertyValue("$visible") != Boolean.TRUE) {
     json.set("visible", false); 
    }

    return json;
  }

  /**
   * Returns Java null for an unknown name, unlike the Member overload, which returns JSON null
   * only for a null member.
   */
  public JSONString getMemberJSON(String memberUniqueName) throws OlapException {
    Member member = getMember(memberUniqueName);
    if (member == null) {
      return null;
    }
    return getMemberJSON(member);
  }

  /**
   * Parses an MDX unique name such as [Time].[2021].[Q1] into segments and resolves it against
   * this cube.
   */
  public Member getMember(String memberUniqueName) throws OlapException {
    IdentifierNode identifierNode = IdentifierNode.parseIdentifier(memberUniqueName);
    return cube.lookupMember(identifierNode.getSegmentList());
  }

  private HashMap<String, Pair<Date, Date>> getStartDatesCache() {
    if (startDatesCache == null) {
      startDatesCache = new HashMap<>();
    }
    return startDatesCache; 
  }

  /**
   * Matches only a whole string of the form %{...}; group 1 is the inner translation key, so
   * "%{time.quarter}" yields "time.quarter".
   */
  static Pattern LOCALIZED_CAPTION_REGEX = Pattern.compile("\\A%\\{(.+)\\}\\z");

  /**
   * Resolution order: a %{...} caption is translated through I18n; a caption differing from the
   * name is used as is; otherwise the caption_from annotation is tried, which may yield null.
   */
  private String getRolapMemberCaption(RolapMember rolapMember) {
    String caption = rolapMember.getCaption();
    Matcher m = LOCALIZED_CAPTION_REGEX.matcher(caption);
    if (m.matches()) {
      return translateWithRolapMember(m.group(1), rolapMember);
    }

    if (!caption.equals(rolapMember.getName())) {
      return caption;
    }

    return getRolapMemberCaptionFromAnotherHierarchyLevel(rolapMember);
  }

  /**
   * Annotation values are cast to String.
   */
  private String getRolapLevelAnnotation(RolapLevel rolapLevel, String annotationName) {
    Annotation annotation = rolapLevel.getAnnotationMap().get(annotationName);
    if (annotation != null) {
      return (String)annotation.getValue();
    }
    return null;
  }

  /**
   * caption_from names another level by unique name; the member of that level with the same key as
   * this member supplies the caption.
   */
  private String getRolapMemberCaptionFromAnotherHierarchyLevel(RolapMember rolapMember) {
    RolapLevel rolapLevel = rolapMember.getLevel();

    String captionFrom = getRolapLevelAnnotation(rolapLevel, "caption_from"); 
    if (captionFrom != null) {
      RolapLevel captionRolapLevel = lookupRolapLevel(captionFrom);
      if (captionRolapLevel != null) {
        mondrian.olap.Member captionMember =
            getSchemaReader().getLevelMemberByUniqueKey(captionRolapLevel, rolapMember.getKey());

        if (captionMember != null) {
          return captionMember.getCaption();
        }
      }
    }

    return null;
  }

  /**
   * Uses the first two segments as hierarchy and level names, so "[Time.Weekly].[Week]" resolves
   * hierarchy "Time.Weekly", level "Week"; the name needs at least two segments.
   */
  private RolapLevel lookupRolapLevel(String levelUniqueName) {
    RolapLevel rolapLevel = rolapLevelCache.get(levelUniqueName);
    if (rolapLevel == null) {
      IdentifierNode identifierNode = IdentifierNode.parseIdentifier(levelUniqueName);
      String hierarchyName = identifierNode.getSegmentList().get(0).getName();
      String levelName = identifierNode.getSegmentList().get(1).getName();
      Hierarchy hierarchy = cube.getHierarchies().get(hierarchyName);

      Level level = hierarchy != null ? hierarchy.getLevels().get(levelName) : null;
      if (level != null) {
        rolapLevel = getRolapLevel(level);
        rolapLevelCache.put(levelUniqueName, rolapLevel);
      }
    }
    return rolapLevel;
  }

  private List<RolapMember> getLevelRolapMembers(Level level)
  {
    Field field;
    try {
      List<Member> levelMembers = level.getMembers();
      field = levelMembers.getClass().getDeclaredField("val$levelMembers");
      field.setAccessible(true);
      return (List<RolapMember>)field.get(levelMembers);
    } catch (NoSuchFieldException | IllegalAccessException | SQLException exception) {
      return null;
    }
  }

  /**
   * member_format is either a %{...} translation key or a template. With template "W%{key}
   * %{parent_key}", key 5 and parent key 2021 it gives "W5 2021"; parent_key becomes empty when
   * there is no parent or the parent is All.
   */
  private String getLevelRolapMemberFormat(RolapMember rolapMember) {
    RolapLevel rolapLevel = rolapMember.getLevel();

    String memberFormat = getRolapLevelAnnotation(rolapLevel, "member_format");
    if (memberFormat != null) {
      Matcher m = LOCALIZED_CAPTION_REGEX.matcher(memberFormat);
      if (m.matches()) {
        return translateWithRolapMember(m.group(1), rolapMember);
      } else {
        String parentKey = "";
        RolapMember parent = rolapMember.getParentMember();
        if (parent != null && !parent.isAll()) {
          parentKey = parent.getKey().toString();
        }
        return memberFormat.
          replace("%{parent_key}", parentKey).
          replace("%{key}", rolapMember.getKey().toString()).
          replace("%{name}", rolapMember.getName());
      }
    }

    return null;
  }

  /**
   * Fetched once per instance from the JRuby runtime and reused.
   */
  private IRubyObject getI18n() {
    if (i18n == null) {
      i18n = runtime.getModule("I18n");
    }
    return i18n;
  }

  /**
   * Calls I18n.t with the key plus keyword options default, key, name and, for a non-All parent,
   * parent_key. With default 0, a missing translation returns the integer 0 instead of a string,
   * which this method turns into null.
   */
  private String translateWithRolapMember(String translateString, RolapMember rolapMember) {
    RolapMember parent = rolapMember.getParentMember();
    IRubyObject rParentKey = null;
    if (parent != null && !parent.isAll()) {
      rParentKey = JavaUtil.convertJavaToRuby(runtime, parent.getKey());
    }
    RubyHash rOptions = RubyHash.newHash(runtime);
    ThreadContext context = runtime.getCurrentContext();
    rOptions.op_aset(context, runtime.newSymbol("default"), runtime.newFixnum(0));
    IRubyObject rKey = JavaUtil.convertJavaToRuby(runtime, rolapMember.getKey());
    rOptions.op_aset(context, runtime.newSymbol("key"), rKey);
    if (rParentKey != null) {
      rOptions.op_aset(context, runtime.newSymbol("parent_key"), rParentKey);
    }
    RubyString rName = RubyString.newUnicodeString(runtime, rolapMember.getName());
    rOptions.op_aset(context, runtime.newSymbol("name"), rName);
    // Marking the hash as a keyword hash makes Ruby receive the options as keyword arguments
    // rather than a positional hash.
    rOptions.setRuby2KeywordHash(true);
    RubyString rString = RubyString.newUnicodeString(runtime, translateString);
    IRubyObject[] args = {rString, rOptions};
    IRubyObject result = getI18n().callMethod(context, "t", args);
    if (result instanceof RubyString) {
      return result.toString();
    } else {
      return null;
    }
  }

  private IRubyObject getRubyDate() {
    if (rubyDate == null) {
      rubyDate = runtime.getModule("Date");
    }
    return rubyDate;
  }

  /**
   * java.util.Date counts years from 1900 and months from 0, so 15 March 2021 gives getYear 121
   * and getMonth 2, passed on as Date.new(2021, 3, 15); the getters use the JVM default time zone.
   */
  private String localizeDate(Date date, String format) {
    ThreadContext context = runtime.getCurrentContext();
    IRubyObject[] dateArgs = {
      new RubyFixnum(runtime, date.getYear()+1900),
      new RubyFixnum(runtime, date.getMonth()+1),
      new RubyFixnum(runtime, date.getDate())
    };
    IRubyObject rDate = getRubyDate().callMethod(context, "new", dateArgs);
    // The format string goes to I18n.l as the format: keyword argument; any non-string result
    // yields null.
    RubyHash rOptions = RubyHash.newKwargs(runtime, "format", RubyString.newUnicodeString(runtime, format));
    rOptions.setRuby2KeywordHash(true);
    IRubyObject[] args = {rDate, rOptions};
    IRubyObject result = getI18n().callMethod(context, "l", args);
    if (result instanceof RubyString) {
      return result.toString();
    } else {
      return null;
    }
  }

  /**
   * Copies every annotation into a JSON object, returning null rather than an empty object when
   * there are none.
   */
  public JSONString getRolapMemberAnnotationsJSON(RolapMember rolapMember) {
    Map<String, Annotation> annotations = rolapMember.getAnnotationMap();
    if (!annotations.isEmpty()) {
      JSONString annotationsJson = JSONString.newObject();
      for (Map.Entry<String, Annotation> annotationEntry : annotations.entrySet()) {
        annotationsJson.set(annotationEntry.getKey(), annotationEntry.getValue().getValue());
      }
      return annotationsJson;
    }
    return null;
  }

  /**
   * Captures the word after the first calculation= at a word boundary: "calculation=growth x"
   * yields "growth".
   */
  static Pattern CALCULATION_REGEX = Pattern.compile("\\bcalculation=(\\w+)", Pattern.MULTILINE);
  
  public String getRolapMemberCalculation(RolapMember rolapMember) {
    String description = (String)rolapMember.getPropertyValue("DESCRIPTION");
    if (description != null) {
      Matcher m = CALCULATION_REGEX.matcher(description);
      if (m.find()) {
        return m.group(1);
      }
    }
    return null;
  }

  /**
   * The text must start the DESCRIPTION: "a report_specific=true" does not match.
   */
  public Boolean isRolapMemberReportSpecific(RolapMember rolapMember) {
    String description = (String)rolapMember.getPropertyValue("DESCRIPTION");
    return description != null && description.indexOf("report_specific=true") == 0;
  }

  /**
   * Each annotations.name=value pair becomes one entry, with both parts limited to word
   * characters.
   */
  public static Pattern DESCRIPTION_ANNOTATION_REGEX = Pattern.compile("\\bannotations\\.(\\w+)=(\\w+)", Pattern.MULTILINE);

  /**
   * "annotations.color=red annotations.icon=up" gives {color: red, icon: up}; returns null when
   * DESCRIPTION is absent or holds no pairs.
   */
  public JSONString getRolapMemberDescriptionAnnotationsJSON(RolapMember rolapMember) {
    String description = (String)rolapMember.getPropertyValue("DESCRIPTION"); 
    if (description != null) {
      JSONString annotationsJson = JSONString.newObject();

      Matcher m = DESCRIPTION_ANNOTATION_REGEX.matcher(description);
      Boolean found = false;
      while (m.find()) {
        found = true;
        annotationsJson.set(m.group(1), m.group(2));
      }
      if (found) {
        return annotationsJson;
      }
    }
    return null;
  }

  /**
   * Reads the private field cf from the measure's formatter by reflection, takes the simple class
   * name of its value and drops a trailing "Udf": a class named x.y.CurrencyUdf yields "Currency".
   * getMemberJSON calls this only for measures-dimension members, and a formatter without that
   * field gives null.
   */
  public String getRolapMemberCellFormatterName(RolapMember rolapMember) {
    Field f;
    try {
      RolapMeasure cubeMeasure = (RolapMeasure)rolapMember;
      Object valueFormatter = cubeMeasure.getFormatter();
      if (valueFormatter == null) {
        return null;
      }
      f = valueFormatter.getClass().getDeclaredField("cf");
      f.setAccessible(true);
      Object cf = f.get(valueFormatter);
      String[] nameParts = cf.getClass().getName().split("\\.");
      String name = nameParts[nameParts.length-1];
      return name.replaceAll("Udf\\z", "");
    } catch (NoSuchFieldException | IllegalAccessException exception) {
      return null;
    }
  }

  /**
   * Captures the text between one pair of enclosing double quotes covering the whole string.
   */
  static Pattern FORMAT_EXP_REGEX = Pattern.compile("\\A\"(.*)\"\\z");

  /**
   * A quoted FORMAT_EXP such as "#,##0.00" with its quotes is unwrapped to #,##0.00; an empty
   * result or absent property gives null.
   */
  public String getRolapMemberFormatString(RolapMember rolapMember) {
    String formatExp = (String)rolapMember.getPropertyValue("FORMAT_EXP");
    if (formatExp != null) {
      Matcher m = FORMAT_EXP_REGEX.matcher(formatExp);
      if (m.matches()) {
        formatExp = m.group(1);
      }
      if (formatExp != null && !formatExp.isEmpty()) {
        return formatExp;
      }
    }
    return null;
  }

  /**
   * Returns null when the member cannot be unwrapped to a Mondrian RolapMember.
   */
  private RolapMember getRolapMember(Member member) {
    if (member == null)
      return null;

    RolapMember rolapMember = null;
    try {
      rolapMember = ((OlapWrapper)member).unwrap(mondrian.rolap.RolapMember.class);
    } catch (SQLException sqle) {
      return null;
    }

    return rolapMember; 
  }

  private RolapLevel getRolapLevel(Level level) {
    if (level == null)
      return null;

    RolapLevel rolapLevel = null;
    try {
      rolapLevel = ((OlapWrapper)level).unwrap(mondrian.rolap.RolapLevel.class);
    } catch (SQLException sqle) {
      return null;
    }

    return rolapLevel;
  }

  private RolapCube getRolapCube(Cube cube) {
    if (cube == null)
      return null;

    RolapCube rolapCube = null;
    try {
      rolapCube = ((OlapWrapper)cube).unwrap(RolapCube.class);
    } catch (SQLException sqle) {
      return null;
    }

    return rolapCube;
  }

  /**
   * Created once from the cube's Rolap schema reader with a locus attached, then reused for
   * children checks and caption lookups.
   */
  private mondrian.olap.SchemaReader getSchemaReader() {
    if (schemaReader == null) {
      schemaReader = getRolapCube(cube).getSchemaReader().withLocus();
    }
    return schemaReader; 
  }
}
