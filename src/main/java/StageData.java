/**
 * Holds a stage of three steps, each with a key sequence, prompt and follow-up text ids and a
 * progress byte. The constructor always makes three steps, whatever count it gets. loadDefaults
 * gives each step prompt 1, follow-up -1 and keys 1 to 7 then 20, and sets awaitingKeys.
 */
public final class StageData
{
	public boolean awaitingKeys;
	public boolean awaitingConfirm;
	public byte stepTotal;
	public short[][] keySequences;
	public int[] promptTextIds;
	public int[] followUpTextIds;
	public byte[] keyProgress;
	public byte currentStep;
	public short wrapWidth = 120;

	StageData(byte maxCount)
	{
		stepTotal = 3;
		keySequences = new short[stepTotal][];
		promptTextIds = new int[stepTotal];
		followUpTextIds = new int[stepTotal];
		keyProgress = new byte[stepTotal];
		currentStep = 0;
	}

	public final void loadDefaults()
	{
		for (int i = 0; i < stepTotal; ++i)
		{
			short[] defaults = new short[] { 1, (short)(-1), 1, 2, 3, 4, 5, 6, 7, 20 };
			promptTextIds[i] = defaults[0];
			followUpTextIds[i] = defaults[1];
			keySequences[i] = new short[defaults.length - 2];
			System.arraycopy(defaults, 2, keySequences[i], 0, defaults.length - 2);
		}

		awaitingKeys = true;
		awaitingConfirm = false;
	}
}
