package veldator.template;

/**
 * Sprite sheet of each scene object type of the level files: /x/name.ajo for
 * the characters, /x/name.zif for the rest. A "TrailerCamera" object has no
 * sprite. Solid props share "crate", props the hero walks through "grass".
 */
public final class SceneModels {
    public static final String[] names = {
        // 0-9
        "TrailerCamera", "exit", "hero", "tree01", "shadow", "plant01", "TrailerCamera", "TrailerCamera", "TrailerCamera", "enemy01",
        // 10-19
        "fatmonster", "bang_monster", "flymonster", "nazi", "tsz", "boss2", "devil", "dragon", "roadblock", "effect",
        // 20-29
        "TrailerCamera", "flag", "light01", "crate", "crate", "crate", "crate", "crate", "crate", "crate",
        // 30-39
        "crate", "crate", "crate", "timedoor", "switch01", "switch02", "crate", "crate", "crate", "crate",
        // 40-49
        "crate", "crate", "box01", "crate", "crate", "crate", "ammo", "crate", "TrailerCamera", "crate",
        // 50-59
        "crate", "grass", "crate", "crate", "crate", "crate", "grass", "TrailerCamera", "cart", "TrailerCamera",
        // 60-69
        "crate", "crate", "grass", "TrailerCamera", "crate", "grass", "grass", "grass", "crate", "TrailerCamera",
        // 70-79
        "grass", "TrailerCamera", "crate", "crate", "grass", "crate", "crate", "crate", "crate", "barrel01",
        // 80-89
        "crate", "crate", "crate", "TrailerCamera", "crate", "crate", "crate", "arena", "spikes", "crate",
        // 90-99
        "grass", "grass", "TrailerCamera", "crate", "crate", "crate", "crate", "crate", "crate", "crate",
        // 100-101
        "crate", "chest"
    };
}
