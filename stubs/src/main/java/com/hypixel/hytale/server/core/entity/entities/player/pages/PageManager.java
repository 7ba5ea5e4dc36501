// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The page a player has open, with the values it set and the events it bound. */
public final class PageManager {
    private static final Pattern ELEMENT_ID = Pattern.compile("#\\w+");

    private final String username;
    private volatile InteractiveCustomUIPage<?> customPage;
    private volatile Map<String, String> values = Map.of();
    private volatile Map<String, EventData> bindings = Map.of();

    public PageManager(String username) {
        this.username = username;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        show(ref, store, page);
    }

    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        if (customPage != null) System.out.println("[page → " + username + "] closed");
        customPage = null;
    }

    /** Builds the page with fresh builders and refuses a document or an #Id that does not exist. */
    synchronized void show(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        Set<String> ids = new HashSet<>();
        for (String document : commands.getDocuments()) {
            Matcher matcher = ELEMENT_ID.matcher(readDocument(document));
            while (matcher.find()) ids.add(matcher.group());
        }
        Set<String> used = new HashSet<>(events.getBindings().keySet());
        commands.getValues().keySet().forEach(key -> used.add(key.split("\\.")[0]));
        for (String id : used) {
            if (!ids.contains(id)) throw new IllegalArgumentException("the page's documents have no " + id);
        }
        customPage = page;
        values = commands.getValues();
        bindings = events.getBindings();
        values.forEach((key, value) -> System.out.println("[page → " + username + "] " + key + " = " + value));
    }

    private static String readDocument(String document) {
        try (InputStream in = PageManager.class.getClassLoader().getResourceAsStream("Common/UI/Custom/" + document)) {
            if (in == null) throw new IllegalArgumentException("no UI document Common/UI/Custom/" + document);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public InteractiveCustomUIPage<?> getCustomPage() {
        return customPage;
    }

    /** A value the open page set, such as "#TimerText.Text". */
    public String getValue(String key) {
        return values.get(key);
    }

    /** Host: the player clicks an element; its bound data goes through the page's codec to the page. */
    public void click(String selector) {
        InteractiveCustomUIPage<?> page = customPage;
        EventData data = bindings.get(selector);
        if (page == null || data == null) throw new IllegalStateException("nothing to click at " + selector);
        Ref<EntityStore> ref = page.playerRef.getReference();
        ref.getStore().getExternalData().getWorld().run(() -> handle(page, ref, data));
    }

    private static <T> void handle(InteractiveCustomUIPage<T> page, Ref<EntityStore> ref, EventData data) {
        page.handleDataEvent(ref, ref.getStore(), page.eventDataCodec.decode(data.values()));
    }
}
