/*
 * Filters the rows of one group in the stock summary report by cost sub-element, based on their
 * four period amounts (begin, in, out, end). It reads each row once, treating null amounts as
 * zero, to total the amounts and to note whether any row has a non-zero amount. It then emits the
 * rows that carry a non-zero amount. If no row in the group has one, it emits only the rows of the
 * single hard-coded cost sub-element id, so the group still yields rows.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description: 收发存汇总表(成本要素)
 */
public class ShowCostsubelementReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * This meta serves two purposes: field indexes are looked up in it, and it is returned as the
	 * output meta. Input rows must therefore have this same layout, because rows are passed
	 * through unchanged.
	 */
	private RowMeta rowMeta;

	public ShowCostsubelementReduceFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Indexes are resolved on each reduce call from the shared meta. A field missing from the
		// meta gives an index that the row getters below cannot use.
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
		int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		int costsubelementIndex = rowMeta.getFieldIndex("costsubelement");

		BigDecimal totalPeriodbeginqty = BigDecimal.ZERO;
		BigDecimal totalPeriodinqty = BigDecimal.ZERO;
		BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
		BigDecimal totalPeriodendqty = BigDecimal.ZERO;
		BigDecimal totalPeriodbeginamount = BigDecimal.ZERO;
		BigDecimal totalPeriodinamount = BigDecimal.ZERO;
		BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
		BigDecimal totalPeriodendamount = BigDecimal.ZERO;
		Iterator<RowX> iterator = iterable.iterator();
		// Rows are buffered because the emit decision needs totals over the whole group. Output
		// order follows this HashSet's iteration order, not the input order.
		Set<RowX> resultRows = new HashSet<>(16);
		// Stays true only while every amount seen is null or numerically zero. One non-zero amount
		// in any row clears it.
		boolean periodAmountAllZero = true;
		while (iterator.hasNext()) {
			RowX row = iterator.next();
			// Null quantities count as zero. Quantity totals do not affect which rows are emitted.
			BigDecimal periodbeginqty = row.getBigDecimal(periodbeginqtyIndex);
			if (null == periodbeginqty) {
				periodbeginqty = BigDecimal.ZERO;
			}
			totalPeriodbeginqty = totalPeriodbeginqty.add(periodbeginqty);

			BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
			// compareTo treats 0.00 and 0 as equal, so a zero at any scale counts as zero and
			// leaves the flag as it is.
			if (periodbeginamount == null || periodbeginamount.compareTo(BigDecimal.ZERO) == 0) {
				periodbeginamount = BigDecimal.ZERO;
			} else {
				periodAmountAllZero = false;
			}
			totalPeriodbeginamount = totalPeriodbeginamount.add(periodbeginamount);

			BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
			if (null == periodinqty) {
				periodinqty = BigDecimal.ZERO;
			}
			totalPeriodinqty = totalPeriodinqty.add(periodinqty);

			BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
			if (periodinamount == null || periodinamount.compareTo(BigDecimal.ZERO) == 0) {
				periodinamount = BigDecimal.ZERO;
			} else {
				periodAmountAllZero = false;
			}
			totalPeriodinamount = totalPeriodinamount.add(periodinamount);

			BigDecimal periodoutqty = row.getBigDecimal(periodoutqtyIndex);
			if (null == periodoutqty) {
				periodoutqty = BigDecimal.ZERO;
			}
			totalPeriodoutqty = totalPeriodoutqty.add(periodoutqty);

			BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
			if (periodoutamount == null || periodoutamount.compareTo(BigDecimal.ZERO) == 0) {
				periodoutamount = BigDecimal.ZERO;
			} else {
				periodAmountAllZero = false;
			}
			totalPeriodoutamount = totalPeriodoutamount.add(periodoutamount);

			BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
			if (null == periodendqty) {
				periodendqty = BigDecimal.ZERO;
			}
			totalPeriodendqty = totalPeriodendqty.add(periodendqty);

			BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
			if (periodendamount == null || periodendamount.compareTo(BigDecimal.ZERO) == 0) {
				periodendamount = BigDecimal.ZERO;
			} else {
				periodAmountAllZero = false;
			}
			totalPeriodendamount = totalPeriodendamount.add(periodendamount);
			
			resultRows.add(row);
		}

		// The totals checked here are complete, since this loop only starts after every row has
		// been read.
		for (RowX row : resultRows) {
			// The totals can be zero while single rows are not. For example, begin amounts of 5
			// and -5 sum to 0, so this branch runs with the flag already cleared.
			if (totalPeriodbeginamount.compareTo(BigDecimal.ZERO) == 0
					&& totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0
					&& totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0
					&& totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
				// When every amount in the group is zero, only rows whose costsubelement equals
				// the fixed id below are kept. All other rows of the group are dropped.
				if (periodAmountAllZero) {
					// 期初到期末金额全为零，则只保留指定成本要素的数据
					long costsubelementId = row.getLong(costsubelementIndex);
					if (773175233367685120L == costsubelementId) {
						collector.collect(row);
					}
				} else {
					// Values are read again from the row because the loop above kept only totals.
					// A row passes if any one of its four amounts is non-null and non-zero.
					BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
					BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
					BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
					BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
					if ((periodbeginamount != null && periodbeginamount.compareTo(BigDecimal.ZERO) != 0)
							|| (periodinamount != null && periodinamount.compareTo(BigDecimal.ZERO) != 0)
							|| (periodoutamount != null && periodoutamount.compareTo(BigDecimal.ZERO) != 0)
							|| (periodendamount != null && periodendamount.compareTo(BigDecimal.ZERO) != 0)) {
						collector.collect(row);
					}
				}
			} else {
				// This branch uses the same per-row test as the mixed-sign case above. With
				// non-zero totals, rows whose four amounts are all zero or null are still dropped.
				BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
				BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
				BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
				BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
				if ((periodbeginamount != null && periodbeginamount.compareTo(BigDecimal.ZERO) != 0)
						|| (periodinamount != null && periodinamount.compareTo(BigDecimal.ZERO) != 0)
						|| (periodoutamount != null && periodoutamount.compareTo(BigDecimal.ZERO) != 0)
						|| (periodendamount != null && periodendamount.compareTo(BigDecimal.ZERO) != 0)) {
					collector.collect(row);
				}
			}
		}
	}
}
