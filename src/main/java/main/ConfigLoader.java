/*
 * Reads a sectioned key=value text resource one character at a time and copies the values into
 * static tuning fields of GameScene and SceneConstants. A line is handled only when a '\r' or '/'
 * is read: its spaces are stripped, a bracketed header from tagName selects the section, and later
 * key=value lines are dispatched on that section's number, which is the tag index plus one. Text
 * after '/' up to '\n' is skipped, and a line reading #END stops the read. The only catch wraps
 * the whole loop, so any parse exception ends the load and fields already set keep their values.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import unnamed.SceneConstants;

public final class ConfigLoader {
	
	public static boolean loaded = false;
	/**
	 * A header at index i sets state to i + 1, the case label used in loadConfig's switch, so
	 * [Player] at index 3 is case 4. Entries 6 to 11 are also the values accepted for the player's
	 * Weapon key.
	 */
	private static final String[] tagName = 
	{
		"[Enemy01]",
		"[Enemy02]",
		"[Enemy03]",
		"[Player]",
		"[System]",
		"[EnemyWeaponJQ]",
		"[PlayerWeapon_ZSCFQ]",
		"[PlayerWeapon_CJKBQ]",
		"[PlayerWeapon_YZYBQ]",
		"[PlayerWeapon_FBDJZ]",
		"[PlayerWeapon_JGJNP]",
		"[PlayerWeapon_YZHP]",
		"[Enemy04]",
		"[Item]",
		"[Trap]",
		"[BOSS]",
		"[AdditionWeapon]"
	};

	/**
	 * Returns -1 both at end of stream and after an IOException, so a read failure ends
	 * loadConfig's loop just as end of file does.
	 */
	private static int readChar(InputStreamReader isr)
	{
		int ch = -1;
		try {
			ch = isr.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ch;
	}

	public final static void loadConfig(String fileName)
	{
		InputStream is = "aa".getClass().getResourceAsStream(fileName);
		InputStreamReader isr = new InputStreamReader(is);
		int ch = -1;
		// 0 means no section, so key lines before the first header or after #GAME_CONFIG: are
		// ignored; state 17 ([AdditionWeapon]) has no case, so its keys are ignored too.
		int state = 0;
		
		StringBuffer sb = new StringBuffer();
		try
		{
			ch = readChar(isr);
			while (ch != -1)
			{
				// Only '\r' or '/' ends a line; a bare '\n' is appended to the buffer, so lines
				// must end in CRLF to be split.
				if (ch == '\r' || ch == '/')
				{
					// Deletes every space, inside values as well, so "Run Speed = 3" becomes key
					// RunSpeed with value 3; tabs are not removed.
					for (int i=sb.length(); --i>=0;)
					{
						if (sb.charAt(i) == ' ')
							sb.deleteCharAt(i);
					}

					String currentLine = null;
					if ((currentLine = sb.toString()).equals("#GAME_CONFIG:"))
						state = 0;

					// Visits every tag, but the key=value branch matches only when i == state - 1,
					// so each line is parsed at most once; header lines start with '[' and reach
					// only the header check at the loop's end.
					for (int i = 0; i < tagName.length; i++)
					{
						if (state == i + 1 && !currentLine.equals("")
								&& currentLine.charAt(0) != '[')
						{
							String key = null;
							String value = null;
							int j = currentLine.length();
							// Scans from the end, so the first '=' wins: key is the text before
							// it and value may contain '='.
							while (--j >= 0)
							{
								if (currentLine.charAt(j) == '=')
								{
									key = currentLine.substring(0, j);
									value = currentLine.substring(j + 1,
											currentLine.length());
								}
							}

							// A line without '=' leaves key null and is skipped.
							if (key != null)
							{
								switch (state)
								{
								// [Player]: values cast with (byte) wrap instead of failing, so
								// RunSpeed=300 stores 44, while Short.parseShort throws above
								// 32767.
								case 4:
									if (key.equals("totalSpecialBulletCount"))
										Integer.parseInt(value);
									if (key.equals("Weapon"))
									{
										// Maps a weapon header to the stats row that setWeaponStat
										// fills for that section: [PlayerWeapon_ZSCFQ]
										// (tagName[6], case 7) gives 0, up to [PlayerWeapon_YZHP]
										// (tagName[11], case 12) giving 5; an unknown name leaves
										// startWeapon unchanged.
										if (tagName[6].equals(value))
											GameScene.startWeapon = 0;
										if (tagName[11].equals(value))
											GameScene.startWeapon = 5;
										if (tagName[10].equals(value))
											GameScene.startWeapon = 4;
										if (tagName[7].equals(value))
											GameScene.startWeapon = 1;
										if (tagName[8].equals(value))
											GameScene.startWeapon = 2;
										if (tagName[9].equals(value))
											GameScene.startWeapon = 3;
									}
									if (key.equals("Mass"))
										GameScene.playerMass = (byte) Integer
										.parseInt(value);
									if (key.equals("RunSpeed"))
										GameScene.playerRunSpeed = (byte) Integer
										.parseInt(value);
									if (key.equals("CrouchSpeed"))
										GameScene.playerCrouchSpeed = (byte) Integer
										.parseInt(value);
									if (key.equals("RollSpeed"))
										GameScene.playerRollSpeed = (byte) Integer
										.parseInt(value);
									if (key.equals("HP"))
										GameScene.playerHp = Short
										.parseShort(value);
									if (key.equals("AutoTakeAim"))
									{
										if (value.equals("true"))
										{
										}
										else if (value.equals("false"))
										{
										}
									}
									if (key.equals("SwordAttackRad"))
										GameScene.attackRange = Short
										.parseShort(value);
									if (key.equals("SwordAttackRad"))
										GameScene.attackRange = Short
										.parseShort(value);
									if (key.equals("SwordDamage"))
										GameScene.swordDamage = Short
										.parseShort(value);
									if (key.equals("BombAttackRad"))
										Short.parseShort(value);
									break;
								// [Enemy01]: Byte.parseByte throws outside -128..127, whereas the
								// (short) casts wrap.
								case 1:
									if (key.equals("DropOdds"))
										Byte.parseByte(value);
									if (key.equals("DropList"))
										parseArray(value);
									if (key.equals("Mass"))
										GameScene.enemyMass = Byte.parseByte(value);
									if (key.equals("HP"))
										GameScene.enemyHp = (short) Integer
										.parseInt(value);
									if (key.equals("RunSpeed"))
										GameScene.enemyRunSpeed = Byte.parseByte(value);
									if (key.equals("AttackRad"))
										GameScene.enemyAttackRange = (short) Integer
										.parseInt(value);
									if (key.equals("AttackInterval"))
										GameScene.attackFrameDelay = Byte.parseByte(value);
									if (key.equals("FireBulletCount"))
										GameScene.attackRepeatCount = Byte.parseByte(value);
									if (key.equals("WentDownTime"))
										GameScene.idleAttackDelay = Byte.parseByte(value);
									break;
								// [Item]: each value must be a braced list with at least two
								// entries, such as {3,5}; a shorter list throws
								// ArrayIndexOutOfBoundsException and ends the load.
								case 14:
									if (key.equals("MedicalBox"))
									{
										String s1[];
										s1 = parseArray(value);
										Integer.parseInt(s1[0]);
										Integer.parseInt(s1[1]);
									}
									if (key.equals("Cartridge_G"))
									{
										String s1[];
										s1 = parseArray(value);
										Integer.parseInt(s1[0]);
										Integer.parseInt(s1[1]);
									}
									if (key.equals("Cartridge_S"))
									{
										String s1[];
										s1 = parseArray(value);
										Integer.parseInt(s1[0]);
										Integer.parseInt(s1[1]);
									}
									break;
								case 5:
									key.equals("curStageNumber");
									break;
								// Cases 7 to 12 are the six player weapon sections; each passes
								// its tag index minus 6 as the stats row.
								case 12:
									setWeaponStat(5, key, value);
									break;
								case 11:
									setWeaponStat(4, key, value);
									break;
								case 10:
									setWeaponStat(3, key, value);
									break;
								case 9:
									setWeaponStat(2, key, value);
									break;
								case 8:
									setWeaponStat(1, key, value);
									break;
								case 7:
									setWeaponStat(0, key, value);
									break;
								// [EnemyWeaponJQ] fills row 0 of enemyWeaponStats with the column
								// layout setWeaponStat uses for columns 0 to 5.
								case 6:
									if (key.equals("Fall"))
										SceneConstants.enemyWeaponStats[0][5] = Integer
										.parseInt(value);
									if (key.equals("FireCDTime"))
										SceneConstants.enemyWeaponStats[0][0] = Integer
										.parseInt(value);
									if (key.equals("BulletMoveSpeed"))
										SceneConstants.enemyWeaponStats[0][1] = Integer
										.parseInt(value);
									if (key.equals("Damage"))
										SceneConstants.enemyWeaponStats[0][2] = Integer
										.parseInt(value);
									if (key.equals("Range"))
										SceneConstants.enemyWeaponStats[0][3] = Integer
										.parseInt(value);
									if (key.equals("Accuracy"))
										SceneConstants.enemyWeaponStats[0][4] = Integer
										.parseInt(value);
									break;
								case 15:
									if (key.equals("CameraMoveSpeed"))
										Byte.parseByte(value);
									if (key.equals("Jarrican_Explosion_range"))
										GameScene.jerricanRange = Short.parseShort(value);
									if (key.equals("Landmine_Explosion_range"))
										GameScene.landmineRange = Short.parseShort(value);
									if (key.equals("Jarrican_dam"))
										GameScene.jerricanDamage = Short.parseShort(value);
									if (key.equals("Landmine_dam"))
										GameScene.landmineDamage = Short.parseShort(value);
									if (key.equals("Enemy05_speed"))
										GameScene.enemy05Speed = Byte.parseByte(value);
									if (key.equals("Enemy05_hp"))
										GameScene.enemy05Hp = Byte.parseByte(value);
									if (key.equals("Enemy05_range"))
										GameScene.enemy05Range = Short.parseShort(value);
									if (key.equals("Enemy05_dam"))
										GameScene.enemy05Damage = Short.parseShort(value);

									break;
								case 2:
									if (key.equals("DropOdds"))
										Byte.parseByte(value);
									if (key.equals("DropList"))
										parseArray(value);
									if (key.equals("Mass"))
										Integer.parseInt(value);
									if (key.equals("HP"))
										Integer.parseInt(value);
									if (key.equals("AttackInterval"))
										Integer.parseInt(value);
									if (key.equals("FireBulletCount"))
										Integer.parseInt(value);
									if (key.equals("AttackRad"))
										Integer.parseInt(value);
									if (key.equals("ChaseRad"))
										Integer.parseInt(value);
									if (key.equals("PatrolSpeed"))
										Integer.parseInt(value);
									if (key.equals("RunSpeed"))
										Integer.parseInt(value);
									break;
								case 3:
									if (key.equals("DropOdds"))
										Byte.parseByte(value);
									if (key.equals("DropList"))
										parseArray(value);
									if (key.equals("Mass"))
										Integer.parseInt(value);
									if (key.equals("RunSpeed"))
										Integer.parseInt(value);
									if (key.equals("HP"))
										Integer.parseInt(value);
									if (key.equals("WentDownTime"))
										Integer.parseInt(value);
									if (key.equals("AttackRad"))
										Integer.parseInt(value);
									if (key.equals("FindRad"))
										Integer.parseInt(value);
									if (key.equals("SearchBlockRad"))
										Integer.parseInt(value);
									if (key.equals("AttackInterval"))
										Integer.parseInt(value);
									if (key.equals("FireBulletCount"))
										Integer.parseInt(value);
									break;
								// [Enemy04]: DamageBomb and RangeBomb are truncated by the (short)
								// cast, so 70000 stores 4464.
								case 13:
									if (key.equals("DropOdds"))
										Byte.parseByte(value);
									if (key.equals("DropList"))
										parseArray(value);
									if (key.equals("Mass"))
										Integer.parseInt(value);
									if (key.equals("HP"))
										Integer.parseInt(value);
									if (key.equals("CastBombTime"))
										Integer.parseInt(value);
									if (key.equals("FindRad"))
										Integer.parseInt(value);
									if (key.equals("CastBombSpeed"))
										Integer.parseInt(value);
									if (key.equals("CastBombCount"))
										Integer.parseInt(value);
									if (key.equals("WentDownTime"))
										Integer.parseInt(value);
									if (key.equals("DamageBomb"))
										GameScene.bombDamage = (short) Integer
										.parseInt(value);
									if (key.equals("RangeBomb"))
										GameScene.bombRange = (short) Integer
										.parseInt(value);
									break;
								case 16:
									if(key.equals("HP"))
										GameScene.bossHp = Short.parseShort(value);
									if (key.equals("FindRad"))
										GameScene.bossFindRange = Short.parseShort(value);
									if (key.equals("BOSS_FIRE_CD"))
										GameScene.bossFireCooldown = Byte.parseByte(value);
									// InjuredDelay and Injured_Delay both write bossInjuredDelay,
									// so whichever comes later in the file wins.
									if (key.equals("InjuredDelay"))
										GameScene.bossInjuredDelay = Byte.parseByte(value);
									if (key.equals("Missile_dam"))
										GameScene.bossMissileDamage = Byte.parseByte(value);
									if (key.equals("Bullet_dam"))
										GameScene.bossBulletDamage = Byte.parseByte(value);
									if (key.equals("Injured_Delay"))
										GameScene.bossInjuredDelay = Byte.parseByte(value);
										
									
									break;
								}
							}
						}

						// a section header switches the current state
						if ((currentLine = currentLine.trim()).equals(tagName[i]))
							state = i + 1;
					}

					sb.delete(0, sb.length());
					// skip the '\n' that follows '\r'
					if (ch == '\r')
						readChar(isr);
					// the rest of the line after '/' is a comment
					if(ch == '/')
						while(ch != '\n' && ch != -1)
							ch = readChar(isr);
				}
				else
				{
					sb.append((char) ch);
					
					// Matches only when #END opens a line, because the buffer is cleared at every
					// line end and spaces are stripped only then; nothing after it is read.
					if (sb.toString().equals("#END"))
						break;
				}
				ch = readChar(isr);
			}
		}
		catch (Exception ex)
		{
			// A NumberFormatException from a bad value, or any other exception, lands here and
			// stops parsing; finally still closes the stream.
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	
	/**
	 * Splits a braced list on commas: "{3,5}" flushes "3" at the comma and "5" at the last
	 * character before '}', giving ["3", "5"], and the array grows by one slot per element. "{}"
	 * returns one null slot, "{3,}" gives only ["3"], an empty string throws
	 * StringIndexOutOfBoundsException, and a value without both braces throws
	 * IllegalArgumentException.
	 */
	private static String[] parseArray(String str)
	{
		String[] s1 = null;
		int length = str.length();
		if (str.charAt(0) == '{' && str.charAt(length - 1) == '}')
		{
			int bufferSize = 0;
			StringBuffer sb = new StringBuffer();
			s1 = new String[1];
			for (int i = 1; i < length - 1; i++)
			{
				char ch = str.charAt(i);
				if (ch != ',')
					sb.append(ch);
				if (ch == ',' || i == length - 2)
				{
					if (bufferSize == s1.length)
					{
						String[] temp = new String[bufferSize + 1];
						System.arraycopy(s1, 0, temp, 0, s1.length);
						s1 = temp;
					}
					s1[bufferSize++] = sb.toString();
					sb.delete(0, sb.length());
				}
			}
			return s1;
		}
		else
		{
			throw new IllegalArgumentException("parseArray(String array)");
		}
	}

	/**
	 * Writes one value into row index of GameScene.stats, with the column chosen by key: 0
	 * FireCDTime, 1 BulletMoveSpeed, 2 Damage, 3 Range, 4 Accuracy, 5 Fall, 6 and 8 LoadBomb, 7
	 * CoolDown, 9 sideSysAmount. Column 10 is set to the row number on every call, even for an
	 * unknown key.
	 */
	private final static void setWeaponStat(int index, String name, String value)
	{
		GameScene.stats[index][10] = index;
		if (name.equals("CoolDown"))
			GameScene.stats[index][7] = Integer.parseInt(value);
		if (name.equals("LoadBomb"))
			GameScene.stats[index][6] = GameScene.stats[index][8] = Integer
			.parseInt(value);
		if (name.equals("Fall"))
			GameScene.stats[index][5] = Integer.parseInt(value);
		if (name.equals("FireCDTime"))
			GameScene.stats[index][0] = Integer.parseInt(value);
		if (name.equals("BulletMoveSpeed"))
			GameScene.stats[index][1] = Integer.parseInt(value);
		if (name.equals("Damage"))
			GameScene.stats[index][2] = Integer.parseInt(value);
		if (name.equals("Range"))
			GameScene.stats[index][3] = Integer.parseInt(value);
		if (name.equals("Accuracy"))
			GameScene.stats[index][4] = Integer.parseInt(value);
		if (name.equals("sideSysAmount"))
			GameScene.stats[index][9] = Integer.parseInt(value);
	}
}
