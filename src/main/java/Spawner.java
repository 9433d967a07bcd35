/**
 * Stage entry parsed from a delimited data string.
 */
public final class Spawner {
	public static byte lastState = 0;
    public static byte stageCount = 0;
    private byte typeId;
    private byte subType;
    private byte flag;
    private short minLevel;
    private byte requiredRank;
    private byte blockFlag;
    private int value;
    private byte speed;
    private byte rangeLimit;
    private byte maxCount;
    private int price;
    private int timeLimit;
    private byte spawnDelay;
    private int dropAmount;
    private byte[] drops;
    
    public Spawner(String stageData)
    {
        // Needs at least 16 fields; a short or malformed entry throws from the constructor. Byte
        // fields take -128 to 127.
        String[] fields = MathUtil.parseStrings(stageData);
        this.typeId = Byte.parseByte(fields[0]);
        this.subType = Byte.parseByte(fields[1]);
        this.flag = Byte.parseByte(fields[2]);
        this.minLevel = Short.parseShort(fields[3]);
        this.requiredRank = Byte.parseByte(fields[4]);
        this.blockFlag = Byte.parseByte(fields[5]);
        this.value = Integer.parseInt(fields[6]);
        this.speed = Byte.parseByte(fields[7]);
        this.rangeLimit = Byte.parseByte(fields[8]);
        this.maxCount = Byte.parseByte(fields[9]);
        this.price = Integer.parseInt(fields[10]);
        this.timeLimit = Integer.parseInt(fields[11]);
        this.spawnDelay = Byte.parseByte(fields[12]);
        this.dropAmount = Integer.parseInt(fields[13]);
        
        // Field 14 is parsed but not kept.
        MathUtil.parseBytes(fields[14], "&");
        this.drops = MathUtil.parseBytes(fields[15], "&");
    }
    
    public final void activate()
    {
        stageCount = 0;
        // A value of -1 picks a random value, and the same value goes to both enemyId and
        // bonusCount.
        int range = this.rangeLimit;
        if (range == -1)
        {
            range = MathUtil.randomInt(1, 5);
        }
        GameCanvas.enemyId = range;
        GameCanvas.bonusCount = range;
        // stageCount is shared by all spawners, and activation counts as the first.
        stageCount++;
        Fighter.aiDifficulty = this.spawnDelay;
    }
    
    public static void increment()
    {
        stageCount++;
    }
    
    public static boolean reset()
    {
        stageCount = 0;
		return false;
    }
    
    public final boolean canSpawn()
    {
        // A value of -1 turns off the minLevel and requiredRank checks; flag must be 0 and
        // blockFlag -1. Rank is compared with Fighter.matchStats[8] / 12, so 50 gives 4.
        if ((this.minLevel != -1) && (this.minLevel > Fighter.matchStats[0])) {
			return false;
		}
        if (this.flag != 0) 
        	return false;
        if ((this.requiredRank != -1) && (this.requiredRank > Fighter.matchStats[8] / 12)) 
        	return false;
        if (this.blockFlag != -1) {
        	return false;
        }
        return true;
    }
    
    public final boolean isFinished()
    {
        if (stageCount >= this.maxCount) {
        	return true;
        }
        return false;
    }
    
    public final void spawnDrops()
    {
        // A positive dropAmount is always added as item 0.
        if (this.dropAmount > 0)
            GameCanvas.hud.addNumber(0, this.dropAmount, (byte)0);
        // drops holds (item, chance in percent) pairs
        for (byte i = 0; i < this.drops.length; i = (byte)(i + 2))
        {
            // drops must have an even length below 128, since the index is a byte. A roll equal to
            // the chance still drops.
            if (MathUtil.randomInt(0, 100) <= this.drops[(i + 1)]) {
            	GameCanvas.hud.addNumber(this.drops[i], 1, (byte)0);
            }
        }
    }
    
    public final int getValue()
    {
        return this.value;
    }
    
    public final int getTimeLimit()
    {
        return this.timeLimit;
    }
    
    public final byte getTypeId()
    {
        return this.typeId;
    }
    
    public final int getPrice()
    {
        return this.price;
    }
    
    public final int getSpeed()
    {
        return this.speed;
    }
    
    public final byte getSubType()
    {
        return this.subType;
    }
}
