/*
 * Defines fixed combinations of MatrixType values so that callers can pass or test a single set.
 * For example, NO_TRANSLATE holds only SCALE and ROTATE, and CHILD_SCALE_ONLY drops SCALE but
 * keeps ROTATE, TRANSLATE and CHILD_SCALE.
 */
package com.valdedex.effects_sdk;

import java.util.EnumSet;

/**
 * Sets of transforms allowed for a given asset display.
 *
 */
class MatrixSettings {
	
	public enum MatrixType{
		SCALE, IMAGE_SCALE, ROTATE, TRANSLATE, CHILD_SCALE
	}
	
		/**
		 * ALL_SETTINGS follows the enum, so a value added to MatrixType joins it automatically,
		 * while every other set lists its members explicitly.
		 */
		public static EnumSet<MatrixType> ALL_SETTINGS = EnumSet.allOf(MatrixType.class);
		public static EnumSet<MatrixType> SCALE_ONLY = EnumSet.of(MatrixType.SCALE);
		public static EnumSet<MatrixType> NO_IMAGE_SCALE = EnumSet.of(MatrixType.SCALE, MatrixType.ROTATE, MatrixType.TRANSLATE);
		public static EnumSet<MatrixType> NO_CHILD_SCALE = EnumSet.of(MatrixType.SCALE, MatrixType.ROTATE, MatrixType.TRANSLATE, MatrixType.IMAGE_SCALE);
		public static EnumSet<MatrixType> CHILD_SCALE = EnumSet.of(MatrixType.SCALE, MatrixType.ROTATE, MatrixType.TRANSLATE, MatrixType.CHILD_SCALE);
		public static EnumSet<MatrixType> CHILD_SCALE_ONLY = EnumSet.of(MatrixType.ROTATE, MatrixType.TRANSLATE, MatrixType.CHILD_SCALE);
		public static EnumSet<MatrixType> NO_TRANSLATE = EnumSet.of(MatrixType.SCALE, MatrixType.ROTATE);
		public static EnumSet<MatrixType> NO_SCALE = EnumSet.of(MatrixType.TRANSLATE, MatrixType.ROTATE);
		public static EnumSet<MatrixType> TRANSLATE = EnumSet.of(MatrixType.TRANSLATE);
		public static EnumSet<MatrixType> ROTATE = EnumSet.of(MatrixType.ROTATE);
}
