// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's game-side state: game mode, pages and inventory. */
public final class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");

    private final PageManager pageManager;
    private final Inventory inventory = new Inventory();
    private volatile GameMode gameMode = GameMode.Adventure;

    public Player(String username) {
        this.pageManager = new PageManager(username);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
