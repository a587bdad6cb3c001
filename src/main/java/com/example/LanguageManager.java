package com.example;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages of the language that the config names, read from plugins/NoEntrance/lang/<language>.yml.
 * The file is copied there from the jar the first time, so an admin can edit it.
 */
public class LanguageManager {

    private final NoEntrance plugin;
    private YamlConfiguration messages;

    public LanguageManager(NoEntrance plugin) {
        this.plugin = plugin;
        loadLanguage();
    }

    public void loadLanguage() {
        // With no language key this reads lang/CN.yml; language EN gives lang/EN.yml.
        String path = "lang/" + plugin.getConfig().getString("language", "CN") + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            // Copied only when missing, and false never overwrites, so an admin's edits survive a
            // reload.
            plugin.saveResource(path, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /** The message for the key; the key itself when the file lacks it. */
    public String get(String key) {
        return messages.getString(key, key);
    }
}
