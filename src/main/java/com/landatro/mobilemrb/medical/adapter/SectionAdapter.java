package com.landatro.mobilemrb.medical.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The year index of the records timeline: section i is the i-th year shown, starting at the list
 * row that getPositionForSection(i) gives. VisitRecordAdapter fills it with each update.
 */
public class SectionAdapter {
    private final List<String> sections = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();

    void clear() {
        sections.clear();
        positions.clear();
    }

    void addSection(String name, int position) {
        sections.add(name);
        positions.add(position);
    }

    public List<String> getSections() {
        return new ArrayList<>(sections);
    }

    public int getPositionForSection(int section) {
        if (section < 0 || section >= positions.size()) {
            return 0;
        }
        return positions.get(section);
    }

    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i) <= position) {
                section = i;
            }
        }
        return section;
    }
}
