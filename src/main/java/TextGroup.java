/**
 * Text group built by GameDataLoader.parseTexts; id is matched against action text ids, and lines
 * holds its pages of lines.
 */
public final class TextGroup
{
	public byte id;
	public String[][] lines;
	
    public TextGroup( GameDataLoader outer)
    {
    }
}
