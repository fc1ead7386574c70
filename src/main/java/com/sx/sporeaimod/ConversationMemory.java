package com.sx.sporeaimod;

import java.util.ArrayDeque;

public final class ConversationMemory {

    private static final int MAX_LINES = 10;

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    public void addPlayer(String text) {
        add("玩家：" + text);
    }

    public void addHive(String text) {
        add("心智：" + text);
    }

    private void add(String line) {
        // One line per entry, so a line break inside a reply cannot start a fake entry.
        lines.addLast(line.replace('\n', ' '));
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    // Oldest first, newest last.
    public String toPrompt() {
        if (lines.isEmpty()) {
            return "暂无对话。\n";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
