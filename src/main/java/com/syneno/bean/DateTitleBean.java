/*
 * Immutable title and label pair; the one-argument constructor uses the title as the label too.
 */
package com.syneno.bean;

/** A section header of the gallery grid: the title shown and the label its counts are kept under. */
public class DateTitleBean {
  private final String title;
  private final String label;

  public DateTitleBean(String title, String label) {
    this.title = title;
    this.label = label;
  }

  public DateTitleBean(String title) {
    this(title, title);
  }

  public String getTitle() {
    return title;
  }

  public String getLabel() {
    return label;
  }
}
