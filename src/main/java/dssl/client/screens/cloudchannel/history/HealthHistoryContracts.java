/*
 * Defines the contracts that tie the health-history screen together. The view asks the presenter
 * to fill the table, and the presenter asks the interactor for a page of entries. The interactor
 * hands the parsed entries back through pushHistory, and the presenter then fills each row through
 * HealthEntryViewInterface.
 */
package dssl.client.screens.cloudchannel.history;

import androidx.annotation.Nullable;

import java.util.List;

public class HealthHistoryContracts {

  public interface IInteractor {
    void requestDeviceHealthHistory(int offset, int requestLimit);
  }

  public interface IPresenter {
    void requestDeviceHealthHistory();

    void discardHistoryOnRefresh();

    /**
     * A null list means the request failed or its reply could not be used; the presenter still
     * handles it as a response.
     */
    void pushHistory(@Nullable List<HistoryEntryEntity> newEntries);

    int getHistoryEntryCount();

    boolean hasResponse();

    void fillEntry(HealthEntryViewInterface holder, int position);

    void fillTable();
  }

  public interface IView {
    void invaldateHistoryList();

    void resetNumberOfLastHistoryItem();

  void setRefreshing(boolean b);

}

  public interface HealthEntryViewInterface {
    enum HealthCondition {
      GOOD,
      BAD,
      UNKNOWN
    }

    enum SdCardCondition {
      AVAILABLE,
      ABSENT,
      NOT_AVAILABLE,
    }

    void setTimeText(String time);

    void setSdCardPicture(SdCardCondition sdCardCondition);

    void setHealthCondition(String condition, HealthCondition cond);
  }
}
