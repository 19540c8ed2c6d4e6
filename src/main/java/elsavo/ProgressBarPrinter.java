/*
 * Draws a 50-cell text progress bar on one console line, redrawing it in place with a carriage
 * return as printProgress adds completed amounts toward the total.
 */
package elsavo;

class ProgressBarPrinter {
	private long m_nCompletedSize;
	private long m_nTotalSize;
	private int m_nLastCompletedPercentage;

	public ProgressBarPrinter(long Size) {
		m_nTotalSize = Size;
		m_nCompletedSize = 0;
		m_nLastCompletedPercentage = -1;
	}

	/**
	 * Adds whatever remains so the bar ends at 100% and the line is closed.
	 */
	public void finish() {
		printProgress(m_nTotalSize - m_nCompletedSize);
	}

	public void printProgress(long l) {
		m_nCompletedSize += l;
		// The percentage is truncated, and the bar is redrawn only when it changes. Each '='
		// stands for 2%, so 37% shows 18 cells.
		int nCurrentPercentage = (int) ((m_nCompletedSize / (double) m_nTotalSize) * 100.0);
		if (nCurrentPercentage != m_nLastCompletedPercentage) {
			System.out.print('\r');
			System.out.print('|');
			for (int i = 0; i < 50; ++i) {
				if (((nCurrentPercentage / 2) > i))
					System.out.print('=');
				else {
					System.out.print(' ');
				}
			}
			System.out.print('|');
			System.out.print(' ');
			System.out.print(nCurrentPercentage + "%");
			m_nLastCompletedPercentage = nCurrentPercentage;
			if (nCurrentPercentage == 100) {
				System.out.println();
			}
		}
	}
}
