/*
 * Holds one ordered array of name strings in an implicitly static final field shared by all
 * implementers.
 */
package unnamed;

public interface ResourceNames {
    String[] assetNames = new String[]{"player", "shadai", "playerbullet", "enemy01", "enemy_bullet", "duanqiao", "shu", "anbian", "xue", "direnlei", "baozha", "penqiang", "guoguan", "enemy05", "jidishadai", "bo", "bossQT", "daodan", "jerrican", "jiguang", "dilei", "load", "fwq", "weaponIcon", "script"};
}
