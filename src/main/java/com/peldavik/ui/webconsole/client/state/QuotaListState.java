package com.peldavik.ui.webconsole.client.state;

import com.google.common.base.Strings;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.user.client.Cookies;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class QuotaListState extends ListState {
  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<QuotaListState> {
    @Override
    public QuotaListState getPlace(String token) {
      QuotaListState place = new QuotaListState();
      place.parse(token);
      return place;
    }

    @Override
    public String getToken(QuotaListState place) {
      return place.toString();
    }
  }

  /** remember for each place the last edited state across sessions */
  private static final String MEMORY_KEY = "quotaList-state";

  /**
   * The short keys end up in URL tokens and stored state, so renaming one breaks existing
   * bookmarks.
   */
  public static final SortingCriteria SORTBY_TYPE = new SortingCriteria("t", true);
  public static final SortingCriteria SORTBY_TENANT = new SortingCriteria("tn", true);
  public static final SortingCriteria SORTBY_NAME = new SortingCriteria("n", true);

  public static final SortingCriteria SORTBY_LOGICAL_DISK_QUOTA = new SortingCriteria("ldq", true);
  public static final SortingCriteria SORTBY_LOGICAL_SSD_DISK_QUOTA = new SortingCriteria("lssdq", true);
  public static final SortingCriteria SORTBY_LOGICAL_HDD_DISK_QUOTA = new SortingCriteria("lhddq", true);
  public static final SortingCriteria SORTBY_PHYSICAL_DISK_QUOTA = new SortingCriteria("pdq", true);
  public static final SortingCriteria SORTBY_PHYSICAL_SSD_DISK_QUOTA = new SortingCriteria("pssdq", true);
  public static final SortingCriteria SORTBY_PHYSICAL_HDD_DISK_QUOTA = new SortingCriteria("phddq", true);

  public static final SortingCriteria SORTBY_FILE_QUOTA = new SortingCriteria("fq", true);
  public static final SortingCriteria SORTBY_VOLUME_QUOTA = new SortingCriteria("vq", true);

  // tenant is the default display-sorting
  public static final SortingCriteria DEFAULT_SORT = SORTBY_TENANT;

  public static final String BYTES_FORMAT_MODE_KEY = "bytesFormatMode";

  /**
   * This name must stay an exact UnitType constant name, because getStoredBytesFormatMode parses
   * it with valueOf.
   */
  public static final String DEFAULT_BYTES_FORMAT_MODE = NumberUnitFormatter.UnitType.DECIMAL_BYTES.name(); // use "KB", "MB" ...

  // 'NONE' is default grouping
  private static final String DEFAULT_GROUP = "NONE";

  public QuotaListState() {
    super();
  }

  // copy-constructor
  public QuotaListState(QuotaListState other) {
    super(other);
  }

  public boolean differsOnFilterOrSort(QuotaListState newState) {
    // Grouping is not compared, because "NONE" is the only valid grouping.
    return differsOnKey(StateKey.FILTER.getValue(), newState) || differsOnKey(StateKey.SORT.getValue(), newState);
  }

  /**
   * Reads the unit mode from a browser cookie, so the choice is shared across sessions and not
   * kept in the place token.
   */
  public static NumberUnitFormatter.UnitType getStoredBytesFormatMode() {
    String bytesFormatModeStr = Cookies.getCookie(BYTES_FORMAT_MODE_KEY);
    // A missing or empty cookie falls back to the default mode name.
    if (Strings.isNullOrEmpty(bytesFormatModeStr)) {
      bytesFormatModeStr = DEFAULT_BYTES_FORMAT_MODE;
    }

    // it is possible to have non-standard Units in Cookie
    NumberUnitFormatter.UnitType bytesFormatMode = NumberUnitFormatter.UnitType.DECIMAL_BYTES;
    // valueOf throws on an unknown name; the preset DECIMAL_BYTES then stays in effect.
    try {
      bytesFormatMode = NumberUnitFormatter.UnitType.valueOf(bytesFormatModeStr);
    } catch (Exception e) {
      // if stored format is corrupted/non-standard fallback to default bytesFormatMode
    }
    return bytesFormatMode;
  }

  public static void storeBytesFormatMode(String bytesTypeKey) {
    // The value is stored unchecked; bad values are only caught on read.
    Cookies.setCookie(BYTES_FORMAT_MODE_KEY, bytesTypeKey);
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    // LIMITED_ACTIONS users also get access to this list.
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.QUOTAS, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS);
  }

  @Override
  protected String getMemoryKey() {
    return MEMORY_KEY;
  }

  @Override
  protected SortingCriteria getDefaultSortingCriteria() {
    return DEFAULT_SORT;
  }

  @Override
  protected String getDefaultGrouping() {
    return DEFAULT_GROUP;
  }

  @Override
  protected boolean isValidGrouping(String grouping) {
    return DEFAULT_GROUP.equals(grouping);
  }
}
