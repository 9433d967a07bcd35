/**
 * Stage entry parsed from a delimited data string.
 */
public final class Spawner {
	public static byte lastState = 0;
    /**
     * Shared by all instances: activate sets it to 1, increment raises it, and isFinished compares
     * it with maxCount.
     */
    public static byte stageCount = 0;
    private byte missionId;
    private byte subType;
    private byte flag;
    private short minLevel;
    private byte requiredRank;
    private byte blockFlag;
    private int value;
    private byte taskStatus;
    private byte opponentId;
    private byte maxCount;
    private int price;
    private int missionTextIndex;
    private byte aiLevel;
    private int dropAmount;
    private byte[] drops;
    
    public Spawner(String stageData)
    {
        // Fields are read by position, 0 to 15; text outside the byte or short range makes
        // parseByte or parseShort throw NumberFormatException.
        String[] fields = MathUtil.parseStrings(stageData);
        this.missionId = Byte.parseByte(fields[0]);
        this.subType = Byte.parseByte(fields[1]);
        this.flag = Byte.parseByte(fields[2]);
        this.minLevel = Short.parseShort(fields[3]);
        this.requiredRank = Byte.parseByte(fields[4]);
        this.blockFlag = Byte.parseByte(fields[5]);
        this.value = Integer.parseInt(fields[6]);
        this.taskStatus = Byte.parseByte(fields[7]);
        this.opponentId = Byte.parseByte(fields[8]);
        this.maxCount = Byte.parseByte(fields[9]);
        this.price = Integer.parseInt(fields[10]);
        this.missionTextIndex = Integer.parseInt(fields[11]);
        this.aiLevel = Byte.parseByte(fields[12]);
        this.dropAmount = Integer.parseInt(fields[13]);
        
        MathUtil.parseBytes(fields[14], "&");
        // Entries alternate item id and chance, so spawnDrops needs a list of even length.
        this.drops = MathUtil.parseBytes(fields[15], "&");
    }
    
    public final void activate()
    {
        stageCount = 0;
        int opponent = this.opponentId;
        // -1 asks for a random opponent from MathUtil.randomInt(1, 5).
        if (opponent == -1)
        {
            opponent = MathUtil.randomInt(1, 5);
        }
        GameCanvas.enemyId = opponent;
        // The same opponent number goes to both enemyId and bonusCount.
        GameCanvas.bonusCount = opponent;
        // After activation, stageCount is 1.
        stageCount++;
        Fighter.aiDifficulty = this.aiLevel;
    }
    
    public static void increment()
    {
        stageCount++;
    }
    
    public static boolean reset()
    {
        stageCount = 0;
		// Clears the count and always returns false.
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
        // Example: maxCount 3 is reached after activate and two increment calls.
        if (stageCount >= this.maxCount) {
        	return true;
        }
        return false;
    }
    
    public final void spawnDrops()
    {
        // Passes dropAmount with id 0 to hud.addNumber, while each item that hits its roll is
        // passed with its id and a count of 1.
        if (this.dropAmount > 0)
            GameCanvas.hud.addNumber(0, this.dropAmount, (byte)0);
        // drops holds (item, chance in percent) pairs
        for (byte i = 0; i < this.drops.length; i = (byte)(i + 2))
        {
            // Example: the pair (4, 30) adds one of item 4 when the roll is at most 30.
            if (MathUtil.randomInt(0, 100) <= this.drops[(i + 1)]) {
            	GameCanvas.hud.addNumber(this.drops[i], 1, (byte)0);
            }
        }
    }
    
    public final int getValue()
    {
        return this.value;
    }
    
    public final int getMissionTextIndex()
    {
        return this.missionTextIndex;
    }
    
    public final byte getMissionId()
    {
        return this.missionId;
    }
    
    public final int getPrice()
    {
        return this.price;
    }
    
    public final int getTaskStatus()
    {
        // Widened from the stored byte.
        return this.taskStatus;
    }
    
    public final byte getSubType()
    {
        return this.subType;
    }
}
