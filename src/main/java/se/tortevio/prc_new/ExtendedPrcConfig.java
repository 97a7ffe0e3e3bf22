/*
 * Wraps a Prcconfig and edits its file and table lists in place, reading other values straight
 * through to it. The wrapped object is held by reference, so each change is seen by anyone else
 * holding the same Prcconfig, and getPrcconfig returns that same object.
 */
package se.tortevio.prc_new;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.settings.prc.Esl;
import se.tortevio.settings.prc.Item;
import se.tortevio.settings.prc.Prcconfig;
import se.tortevio.settings.prc.Prcfile;
import se.tortevio.settings.prc.Table;

public class ExtendedPrcConfig {
  private Prcconfig prcconfig;

  public ExtendedPrcConfig(Prcconfig prcconfig) {
    super();
    this.prcconfig = prcconfig;
  }

  public void addFile(Prcfile prcFile) {
    prcconfig.getFiles().getPrcfile().add(prcFile);
  }

  public void addFile(List<Prcfile> prcFileList) {
    prcconfig.getFiles().getPrcfile().addAll(prcFileList);
  }

  public void removeFile(Prcfile prcFile) {
    List<Prcfile> prcFileList = prcconfig.getFiles().getPrcfile();
    List<Prcfile> removedList = new ArrayList<Prcfile>();
    for (Prcfile currentPrcFile : prcFileList) {
      // A file matches when its path is equal and its script value compares == to the given one;
      // every match is skipped, so duplicates all go.
      if (currentPrcFile.getPath().equals(prcFile.getPath()) && currentPrcFile.getScript() == prcFile.getScript())
        continue;
      removedList.add(currentPrcFile);
    }
    // Clearing and refilling keeps the list object owned by prcconfig instead of replacing it.
    prcFileList.clear();
    prcFileList.addAll(removedList);
  }

  public void removeFile(List<Prcfile> prcFileList) {
    for (Prcfile prcFile : prcFileList) {
      removeFile(prcFile);
    }
  }

  public void addTable(Table table) {
    prcconfig.getTables().getTable().add(table);
  }

  public void addTable(List<Table> tableList) {
    prcconfig.getTables().getTable().addAll(tableList);
  }

  public void removeTable(Table table) {
    List<Table> tableList = prcconfig.getTables().getTable();
    List<Table> removedList = new ArrayList<Table>();
    for (Table currentTable : tableList) {
      // Names are compared ignoring case, so removing "ITEM" also removes "item", and every such
      // entry goes.
      if (!currentTable.getName().equalsIgnoreCase(table.getName())) {
        removedList.add(currentTable);
      }
    }
    tableList.clear();
    tableList.addAll(removedList);
  }

  public void removeTable(List<Table> tableList) {
    for (Table table : tableList) {
      removeTable(table);
    }
  }

  public void setEsl(Esl esl) {
    prcconfig.setEsl(esl);
  }

  public void setItem(Item item) {
    prcconfig.setItem(item);
  }

  public Prcconfig getPrcconfig() {
    return prcconfig;
  }

  /**
   * Needs an Item set, for example through setItem; a null item makes this throw.
   */
  public boolean isItemSelected() {
    return prcconfig.getItem().getSelected();
  }

  public boolean isEslData() {
    return prcconfig.getEsl().getData();
  }

  public boolean isItemData() {
    return prcconfig.getItem().getData();
  }

  public List<Prcfile> getAllFiles() {
    return prcconfig.getFiles().getPrcfile();
  }

  public Esl getEsl() {
    return prcconfig.getEsl();
  }

  public String getName() {
    return prcconfig.getName();
  }
}
